/*
 * Pre-flight check that fails with NO_NETWORK_CHOICE until the user has said whether downloads may
 * use the cellular network. It reports full progress once that choice has been made.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

/**
 * Represents the choice of whether to download over a mobile network.
 */
class NetworkPreferenceTask extends AbstractTask {

    private final NetworkService mNetworkService;

    @Inject
    public NetworkPreferenceTask(NetworkService networkService, TasksManagerInternal taskManager) {
        super(taskManager);
        mNetworkService = networkService;
    }

    @Override
    public Milestone calculateMilestone() {
        return Milestone.PRE_FLIGHT;
    }

    @Override
    public void run() {
        if (!mNetworkService.isCellularDownloadPreferenceSpecified()) {
            notifyError(Error.NO_NETWORK_CHOICE);
        } else {
            notifyProgress(1);
        }
    }
}
