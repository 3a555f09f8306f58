package uk.co.norralio.mobileapp.cola.launch.tasks;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

/**
 * An initial task that downloads the Ordnance Survey Overview map data from the {@link
 * uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService}. The task simply delegates down to the
 * {@link AbstractMapTask} abstract class, with the Overview map SKU.
 */
class OverviewTask extends AbstractMapTask {

    private final MapService mMapService;

    @Inject
    public OverviewTask(TasksManagerInternal tasksManager, MapService mapService) {
        super(tasksManager, mapService);
        mMapService = mapService;
    }

    @Override
    public Task.Milestone calculateMilestone() {
        // The milestone is recalculated on each call from what is installed, so once the Overview
        // map is present this task drops out of startup and stops blocking it.
        if (mMapService.isMapInstalled(getSku())) {
            return Task.Milestone.NEVER;
        } else {
            return Task.Milestone.MANDATORY;
        }
    }

    @Override
    String getSku() {
        // This SKU is also what isMapInstalled checks, so it has to match the identifier the map
        // service installs the map under.
        return "uk.co.norralio.cola.v1.cs-ov-310113";
    }
}
