/*
 * Binds each service interface of the app to the implementation Guice should build for it, and
 * sets which of those are kept once per injector. Guice reads configure() once, when the injector
 * is created, and collects the bindings as a set, so their order here does not change the result.
 * Where a concrete class is bound in singleton scope and interfaces are linked to it, the class
 * and all those interfaces resolve to the same object. Two logging-related classes get static
 * injection rather than an instance binding.
 */
package uk.co.norralio.mobileapp.cola.di;

import com.google.inject.AbstractModule;

import javax.inject.Singleton;

import uk.co.norralio.mobileapp.cola.launch.tasks.TaskProvider;
import uk.co.norralio.mobileapp.cola.launch.tasks.TaskProviderImpl;
import uk.co.norralio.mobileapp.cola.launch.tasks.TasksManager;
import uk.co.norralio.mobileapp.cola.launch.tasks.TasksManagerImpl;
import uk.co.norralio.mobileapp.cola.launch.tasks.TasksManagerInternal;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.NavigationService;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.NavigationServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterService;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.newsletter.service.NewsletterManager;
import uk.co.norralio.mobileapp.cola.shop.newsletter.service.NewsletterManagerImpl;
import uk.co.norralio.mobileapp.cola.shop.register.till.IapService;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptValidator;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.IapServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.MapAccountManagerImpl;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.ReceiptManagerImpl;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.ReceiptValidatorImpl;
import uk.co.norralio.mobileapp.cola.shop.support.UnitPreferenceProvider;
import uk.co.norralio.mobileapp.cola.shop.support.UnitPreferenceProviderImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.service.RecordService;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.service.RecordServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.service.TrailService;
import uk.co.norralio.mobileapp.cola.shop.trails.service.TrailServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.service.images.ImageService;
import uk.co.norralio.mobileapp.cola.shop.trails.service.images.ImageServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.ExportThread;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.ExportThreadImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.GpxExport;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.GpxExportImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.GpxImport;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.ImportEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.ImportEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.LogDispatcher;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.LogDispatcherImpl;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth.AzimuthService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth.AzimuthServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.CatalogService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.CatalogServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogChecker;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogCheckerImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogParser;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogParserImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogSaver;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogSaverImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.DatabaseEditor;
import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.DatabaseEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.DatabaseMigrationService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.DatabaseMigrationServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.MigrationImageService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration.MigrationImageServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.FileValidatorService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.StorageChecker;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.impl.DownloadServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.impl.FileValidatorServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.impl.StorageCheckerImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerManagerImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationServiceImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.app.exceptions.ExceptionLogger;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.app.exceptions.NotificationDispatcher;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.app.exceptions.NotificationDispatcherImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.impl.MapServiceImpl;

/**
 * The central dependency injection module for the app instance.
 * <p/>
 * This is where each dependency is bound to its implementation.
 * <p/>
 */
public class Module extends AbstractModule {

    /**
     * Captures whether developer mode is turned on or not.
     */
    public static final boolean DEVELOPER_MODE = false;

    /**
     * Each key may be bound only once; binding the same interface a second time here makes
     * injector creation fail with a CreationException rather than replacing the first binding.
     */
    @Override
    protected void configure() {
        // No scope is given, so unless the implementation class declares one, each injection point
        // gets its own new instance.
        bind(NotificationDispatcher.class).to(NotificationDispatcherImpl.class);

        // Guice fills the static injected members of ExceptionLogger while the injector is being
        // built, so those statics are still unset for any code that runs before the injector
        // exists.
        requestStaticInjection(ExceptionLogger.class);
        bind(LogDispatcher.class).to(LogDispatcherImpl.class);

        // Same static injection as for ExceptionLogger, here applied to DebugLogger.
        requestStaticInjection(DebugLogger.class);

        // Scoping the concrete class, not each interface binding, is what makes the next two
        // interfaces share one instance; writing .to(TasksManagerImpl.class).in(Singleton.class)
        // on each of them would instead give each interface its own separate singleton.
        bind(TasksManagerImpl.class).in(Singleton.class);
        bind(TasksManagerInternal.class).to(TasksManagerImpl.class);
        // Linked to the class binding, so this resolves to the same object as
        // TasksManagerInternal.
        bind(TasksManager.class).to(TasksManagerImpl.class);
        bind(TaskProvider.class).to(TaskProviderImpl.class);

        // A scope placed on a linked binding belongs to that interface key: MapAccountManager gets
        // one instance per injector, while injecting MapAccountManagerImpl directly would create a
        // separate object.
        bind(MapAccountManager.class).to(MapAccountManagerImpl.class).in(Singleton.class);
        bind(IapService.class).to(IapServiceImpl.class).in(Singleton.class);
        // Unscoped, so ReceiptManager and ReceiptValidator are built anew for each injection
        // unless their classes declare a scope.
        bind(ReceiptManager.class).to(ReceiptManagerImpl.class);
        bind(ReceiptValidator.class).to(ReceiptValidatorImpl.class);

        bind(PlanningEditor.class).to(PlanningEditorImpl.class).in(Singleton.class);
        bind(RecordingEditor.class).to(RecordingEditorImpl.class).in(Singleton.class);
        // Same shared-instance pattern as TasksManagerImpl: the singleton scope is on the class
        // and TrailService links to it.
        bind(TrailServiceImpl.class).in(Singleton.class);
        bind(TrailService.class).to(TrailServiceImpl.class);
        bind(UnitPreferenceProvider.class).to(UnitPreferenceProviderImpl.class);
        bind(ImageService.class).to(ImageServiceImpl.class);

        bind(RecordService.class).to(RecordServiceImpl.class).in(Singleton.class);

        bind(DownloadService.class).to(DownloadServiceImpl.class).in(Singleton.class);
        bind(StorageChecker.class).to(StorageCheckerImpl.class);
        bind(FileValidatorService.class).to(FileValidatorServiceImpl.class);
        // The catalog bindings carry no scope, while DownloadService is a singleton; an unscoped
        // object injected into a singleton stays with it for the singleton's whole lifetime
        // instead of being rebuilt.
        bind(CatalogService.class).to(CatalogServiceImpl.class);
        bind(CatalogSaver.class).to(CatalogSaverImpl.class);
        bind(CatalogChecker.class).to(CatalogCheckerImpl.class);
        bind(CatalogParser.class).to(CatalogParserImpl.class);

        // The map, location, azimuth and gazetteer services are each held once per injector, so
        // every consumer shares their state.
        bind(MapService.class).to(MapServiceImpl.class).in(Singleton.class);
        bind(LocationService.class).to(LocationServiceImpl.class).in(Singleton.class);
        bind(AzimuthService.class).to(AzimuthServiceImpl.class).in(Singleton.class);
        bind(GazetteerManager.class).to(GazetteerManagerImpl.class).in(Singleton.class);

        // Unscoped, so a new migration service is built for each injection.
        bind(DatabaseMigrationService.class).to(DatabaseMigrationServiceImpl.class);
        bind(NetworkService.class).to(NetworkServiceImpl.class).in(Singleton.class);

        // Shared-instance pattern again: ImportEditor resolves to the single ImportEditorImpl.
        bind(ImportEditorImpl.class).in(Singleton.class);
        bind(ImportEditor.class).to(ImportEditorImpl.class);
        bind(GpxExport.class).to(GpxExportImpl.class);
        // Untargetted binding: Guice builds GpxImport itself from its injectable constructor and
        // keeps one instance, which requires GpxImport to be a concrete class.
        bind(GpxImport.class).in(Singleton.class);
        // Unscoped, so each injection gets its own ExportThread instance.
        bind(ExportThread.class).to(ExportThreadImpl.class);

        // Shared-instance pattern: DatabaseEditor resolves to the single DatabaseEditorImpl.
        bind(DatabaseEditorImpl.class).in(Singleton.class);
        bind(DatabaseEditor.class).to(DatabaseEditorImpl.class);
        bind(MigrationImageService.class).to(MigrationImageServiceImpl.class);

        bind(NavigationService.class).to(NavigationServiceImpl.class);
        // NewsletterManager is kept once per injector, while a new NewsletterService is built for
        // each injection unless its class declares a scope.
        bind(NewsletterManager.class).to(NewsletterManagerImpl.class).in(Singleton.class);
        bind(NewsletterService.class).to(NewsletterServiceImpl.class);
    }
}
