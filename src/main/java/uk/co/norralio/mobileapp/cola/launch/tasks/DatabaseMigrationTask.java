/*
 * Mandatory only when the migration service reports an old Android database; otherwise its
 * milestone is NEVER. run migrates and then reports progress 1, with no error reporting of its
 * own.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.DatabaseMigrationService;

/**
 * Migrates the old Android database, when one is present, to the format used elsewhere in the app.
 */
class DatabaseMigrationTask extends AbstractTask {

    private final DatabaseMigrationService mDatabaseMigrationService;

    @Inject
    public DatabaseMigrationTask(TasksManagerInternal taskManager,
            DatabaseMigrationService migrationService) {
        super(taskManager);
        mDatabaseMigrationService = migrationService;
    }

    @Override
    public Milestone calculateMilestone() {
        return mDatabaseMigrationService.hasOldAndroidDatabase()
                ? Milestone.MANDATORY : Milestone.NEVER;
    }

    @Override
    public void run() {
        mDatabaseMigrationService.migrateDatabase();
        // Completion is reported unconditionally once migrateDatabase returns.
        notifyProgress(1);
    }
}
