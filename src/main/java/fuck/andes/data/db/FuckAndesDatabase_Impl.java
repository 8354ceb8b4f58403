/*
 * Concrete database that supplies the schema delegate and the three DAOs through lazy values, each
 * built on first access from its own DaoFactory, which points back to this database.
 * createInvalidationTracker links a TableTracker to a TriggerBasedTracker over nine fixed tables.
 * Each table gets a lower-case name and an index into per-table count, state and invalidation
 * arrays. The other overrides return an open delegate bound to this database, an empty
 * auto-migration list and spec set, and a type-converter map that lists the schema delegate and
 * each DAO class with an empty list.
 */
package fuck.andes.data.db;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.ArchiveDao;
import unnamed.ClassRef;
import unnamed.ClassRefs;
import unnamed.DaoFactory;
import unnamed.DatabaseOpenDelegate;
import unnamed.DefaultObserver;
import unnamed.EmptyListHolder;
import unnamed.IntArrays;
import unnamed.InvalidatedTableSet;
import unnamed.LazyValue;
import unnamed.MapUtils;
import unnamed.MethodRef;
import unnamed.ObservedTableStates;
import unnamed.OpenDelegate;
import unnamed.RuntimeDao;
import unnamed.SchemaDelegate;
import unnamed.SkillDao;
import unnamed.TableTracker;
import unnamed.TrackerAction;
import unnamed.TrackerCallback;
import unnamed.TriggerBasedTracker;

public final class FuckAndesDatabase_Impl extends FuckAndesDatabase {

    public static final int DEFAULT_VALUE;

    public final LazyValue schemaDelegate;

    public final LazyValue runtimeDaoDelegate;

    public final LazyValue skillDaoDelegate;

    public final LazyValue archiveDaoDelegate;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Each factory gets this database and is fenced before being wrapped, so its database field is
     * stored before the factory is published. Nothing is built here, because the first getter call
     * does the work.
     */
    public FuckAndesDatabase_Impl() {
        DaoFactory schemaFactory = new DaoFactory(0);
        schemaFactory.database = this;
        VarHandle.storeStoreFence();
        schemaDelegate = new LazyValue(schemaFactory);
        DaoFactory runtimeFactory = new DaoFactory(1);
        runtimeFactory.database = this;
        VarHandle.storeStoreFence();
        runtimeDaoDelegate = new LazyValue(runtimeFactory);
        DaoFactory skillFactory = new DaoFactory(2);
        skillFactory.database = this;
        VarHandle.storeStoreFence();
        skillDaoDelegate = new LazyValue(skillFactory);
        DaoFactory archiveFactory = new DaoFactory(3);
        archiveFactory.database = this;
        VarHandle.storeStoreFence();
        archiveDaoDelegate = new LazyValue(archiveFactory);
    }

    @Override
    public final SchemaDelegate getSchemaDelegate() {
        return (SchemaDelegate) schemaDelegate.getValue();
    }

    /**
     * Always a new, empty list whatever specs holds, so no auto-migrations are supplied.
     */
    @Override
    public final List createAutoMigrations(LinkedHashMap specs) {
        return new ArrayList<>();
    }

    @Override
    public final TableTracker createInvalidationTracker() {
        // Both maps stay empty. As a result, each table's tracked name is its own lower-case name,
        // no view tables are set, and the alias loop below adds nothing.
        LinkedHashMap shadowTablesMap = new LinkedHashMap<>();
        LinkedHashMap viewTables = new LinkedHashMap<>();
        // Array order fixes each table's index, with conversations at 0 and skill_registry at 8.
        // The literal 9 used for the loop bound and the array sizes below must match this length.
        String[] in = {"conversations", "conversation_messages", "conversation_state", "model_providers",
                "provider_models", "runtime_results", "runtime_archive_runs", "runtime_archive_events",
                "skill_registry"};
        TableTracker out = new TableTracker();
        out.database = this;
        Object marker = TriggerBasedTracker.SENTINEL;
        // The flag is copied once at creation, so a later change to allowMainThreadQueries does
        // not reach this tracker.
        boolean readOnly = this.allowMainThreadQueries;
        // Bound reference to out's notifyInvalidatedObservers(Set), the route by which the
        // implementation passes invalidated table sets back to the TableTracker.
        MethodRef notifyCallback = new MethodRef(1, out, TableTracker.class, "notifyInvalidatedObservers",
                "notifyInvalidatedObservers(Ljava/util/Set;)V", 0, 0, 23);
        TriggerBasedTracker implementation = new TriggerBasedTracker();
        implementation.database = this;
        implementation.viewTables = viewTables;
        implementation.mainThreadAllowed = readOnly;
        implementation.onInvalidated = notifyCallback;
        int index = 0;
        implementation.pendingRefresh = new AtomicBoolean(false);
        // Placeholder observer, replaced near the end by refreshCallback once out's fields are
        // set.
        implementation.observer = new DefaultObserver(17);
        // 小写表名到表下标的映射
        Map tableIdLookup = new LinkedHashMap<>();
        implementation.tableIdLookup = tableIdLookup;
        String[] tableNames = new String[9];
        // For example, conversation_messages lower-cases to itself and maps to 1. If it had a
        // shadow name, tableNames[1] would hold the shadow's lower-case form, while the lookup
        // would still key the base name.
        for (; index < 9; index++) {
            String tableName = in[index];
            Locale locale = Locale.ROOT;
            String lowerName = tableName.toLowerCase(locale);
            tableIdLookup.put(lowerName, index);
            String shadowName = (String) shadowTablesMap.get(in[index]);
            String lowerShadowName;
            if (shadowName != null) {
                lowerShadowName = shadowName.toLowerCase(locale);
            } else {
                lowerShadowName = null;
            }
            if (lowerShadowName != null) {
                lowerName = lowerShadowName;
            }
            tableNames[index] = lowerName;
        }
        implementation.tableNames = tableNames;
        // Each alias whose target name is already tracked is mapped to that target's index, so a
        // lookup by either name reaches the same slot.
        for (Map.Entry entry : (Set<Map.Entry>) shadowTablesMap.entrySet()) {
            String value = (String) entry.getValue();
            Locale locale = Locale.ROOT;
            String lowerValue = value.toLowerCase(locale);
            if (tableIdLookup.containsKey(lowerValue)) {
                String lowerKey = ((String) entry.getKey()).toLowerCase(locale);
                tableIdLookup.put(lowerKey, MapUtils.requireValue(lowerValue, tableIdLookup));
            }
        }
        // Per-table counters and flags, both of length 9, each with its own lock.
        ObservedTableStates observedTables = new ObservedTableStates();
        observedTables.lock = new ReentrantLock();
        observedTables.counts = new long[9];
        observedTables.states = new boolean[9];
        observedTables.syncLock = new ReentrantLock();
        VarHandle.storeStoreFence();
        implementation.observedTables = observedTables;
        // One int slot per table, in the same index order, for recording invalidations.
        InvalidatedTableSet invalidated = new InvalidatedTableSet();
        invalidated.tables = IntArrays.wrap(new int[9]);
        VarHandle.storeStoreFence();
        implementation.invalidatedTables = invalidated;
        VarHandle.storeStoreFence();
        // The implementation is attached to out only after all its fields are set.
        out.implementation = implementation;
        out.observerMap = new LinkedHashMap<>();
        out.observerLock = new ReentrantLock();
        TrackerAction refreshStart = new TrackerAction(24);
        VarHandle.storeStoreFence();
        out.refreshStartAction = refreshStart;
        TrackerAction refreshEnd = new TrackerAction(25);
        VarHandle.storeStoreFence();
        out.refreshEndAction = refreshEnd;
        Collections.newSetFromMap(new IdentityHashMap<>());
        out.trackerLock = new Object();
        // The final observer holds out, which closes the link between tracker and implementation.
        // It is installed after out's actions and locks exist.
        TrackerCallback refreshCallback = new TrackerCallback(25);
        refreshCallback.tracker = out;
        VarHandle.storeStoreFence();
        implementation.observer = refreshCallback;
        VarHandle.storeStoreFence();
        return out;
    }

    @Override
    public final OpenDelegate createOpenDelegate() {
        // A new delegate on each call, each one holding this database.
        return new DatabaseOpenDelegate(this);
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new LinkedHashSet<>();
    }

    /**
     * Insertion order is kept: schema delegate first, then the runtime, skill and archive DAO
     * classes, each mapped to the shared empty list, so no converter classes are listed.
     */
    @Override
    public final LinkedHashMap getRequiredTypeConverters() {
        LinkedHashMap typeConvertersMap = new LinkedHashMap<>();
        ClassRef m3Class = ClassRefs.of(SchemaDelegate.class);
        EmptyListHolder empty = EmptyListHolder.INSTANCE;
        typeConvertersMap.put(m3Class, empty);
        typeConvertersMap.put(ClassRefs.of(RuntimeDao.class), empty);
        typeConvertersMap.put(ClassRefs.of(SkillDao.class), empty);
        typeConvertersMap.put(ClassRefs.of(ArchiveDao.class), empty);
        return typeConvertersMap;
    }

    @Override
    public final RuntimeDao getRuntimeDao() {
        // The LazyValue builds the DAO from runtimeFactory on first use; skill and archive below
        // follow the same pattern with their own factories.
        return (RuntimeDao) runtimeDaoDelegate.getValue();
    }

    @Override
    public final SkillDao getSkillDao() {
        return (SkillDao) skillDaoDelegate.getValue();
    }

    @Override
    public final ArchiveDao getArchiveDao() {
        return (ArchiveDao) archiveDaoDelegate.getValue();
    }
}
