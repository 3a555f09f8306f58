package uk.co.norralio.mobileapp.cola.launch.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An implementation of the {@link TaskProvider} interface. This implementation assembles a {@link
 * List} of {@link Task} implementations that represent all the tasks that need to be run
 * for Cola to run correctly, with correct data. The returned List can be enqueued into a {@link
 * TasksManager}. The implementation makes use of dependency injection for its tasks.
 */
public class TaskProviderImpl implements TaskProvider {

    /**
     * The tasks to be returned, maintained as a member which is assembled only once in the {@link
     * #TaskProviderImpl(CleaningTask, NetworkPreferenceTask, OverviewTask, ExplorerTask, ObbTask,
     * LandrangerTask, ProductCatalogTask, GazetteerTask, DatabaseMigrationTask, DownloadManagerTask)}
     * constructor
     */
    private final List<Task> mTasks = new ArrayList<>();

    /**
     * Injection constructor for the {@link TaskProviderImpl}. Injects all the tasks that need to
     * be used as part of the {@link #getTasks()} return value. Assembles all the tasks into a list
     * that can be retrieved later.
     * @param cleaningTask task for cleaning temporary files in cache
     * @param networkPreferenceTask task for setting the network download preferences
     * @param overviewTask task for handling of the download of the Os Overview map
     * @param explorerTask task for handling the download of the Os Explorer maps
     * @param landrangerTask task for handling the download of the Os Landranger maps
     * @param obbTask task for handling the install based on APK Expansion Files
     * @param productCatalogTask task for handling the download of the product catalog data
     * @param gazetteerTask task for handling the gazetteer data
     * @param databaseMigrationTask task for handling the migration of the existing SQLite database
     *                              schema
     * @param downloadManagerTask task for handling the downloads of the device's {@link
     *                            android.app.DownloadManager}
     */
    @Inject
    public TaskProviderImpl(CleaningTask cleaningTask, NetworkPreferenceTask networkPreferenceTask,
                            OverviewTask overviewTask, ExplorerTask explorerTask,
                            ObbTask obbTask, LandrangerTask landrangerTask,
                            ProductCatalogTask productCatalogTask, GazetteerTask gazetteerTask,
                            DatabaseMigrationTask databaseMigrationTask,
                            DownloadManagerTask downloadManagerTask) {
        // The insertion order here is the order getTasks returns. Cleaning and OBB install come
        // first, ahead of the tasks that download or migrate data.
        mTasks.add(cleaningTask);
        mTasks.add(obbTask);
        mTasks.add(networkPreferenceTask);
        mTasks.add(gazetteerTask);
        mTasks.add(overviewTask);
        mTasks.add(productCatalogTask);
        // Database migration follows the catalog and Overview tasks and comes before the Explorer
        // and Landranger map tasks. Keep the relative order when adding tasks, since callers
        // receive exactly this sequence.
        mTasks.add(databaseMigrationTask);
        mTasks.add(explorerTask);
        mTasks.add(landrangerTask);
        mTasks.add(downloadManagerTask);
    }

    @Override
    public List<Task> getTasks() {
        // This returns the internal list itself, built once in the constructor. Changes made by a
        // caller affect every later call on this provider.
        return mTasks;
    }
}
