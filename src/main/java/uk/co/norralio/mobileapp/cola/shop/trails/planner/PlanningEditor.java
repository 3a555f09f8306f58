package uk.co.norralio.mobileapp.cola.shop.trails.planner;

import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.trails.TrailEditor;

/**
 * The editor of the trail being planned on the map. The first point added starts a PLANNED trail.
 */
public interface PlanningEditor extends TrailEditor, ActiveTrailProvider {
}
