package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

/**
 * Migration service from the data store used by previous versions of the app
 */
public interface DatabaseMigrationService {

    /**
     * Returns true while the legacy database file exists on disk.
     */
    public boolean hasOldAndroidDatabase();

    public void migrateDatabase();

}
