/*
 * Abstract database base that keeps the connection manager, invalidation tracker, executors and
 * callback in fields that start unset, and leaves the schema delegate, the tracker factory and
 * three DAO accessors for a subclass to supply. It also gives default answers for auto-migrations
 * and type converters. The tracker getter and the open checks read connectionManager or
 * internalTracker and fail through LateinitChecks while that field is null, so they must run only
 * after those fields have been assigned. useConnection runs a suspend block on the connection
 * already bound in the continuation's context, or binds a fresh pooled connection for the length
 * of the block.
 */
package fuck.andes.data.db;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ArchiveDao;
import unnamed.ClassRef;
import unnamed.CollectionSizes;
import unnamed.CollectionUtils;
import unnamed.ConnectionElement;
import unnamed.ConnectionFactory;
import unnamed.ConnectionManager;
import unnamed.ConnectionPool;
import unnamed.ConnectionPoolHolder;
import unnamed.ContextRunner;
import unnamed.CounterState;
import unnamed.DatabaseCallback;
import unnamed.EmptyIterable;
import unnamed.EmptyListHolder;
import unnamed.Errors;
import unnamed.LambdaBlock;
import unnamed.LateinitChecks;
import unnamed.MapUtils;
import unnamed.MigrationStep;
import unnamed.Migrations;
import unnamed.OpenDelegate;
import unnamed.OpenHelper;
import unnamed.PooledConnection;
import unnamed.RuntimeDao;
import unnamed.SchemaDelegate;
import unnamed.SchemaMigration;
import unnamed.SchemaVersion;
import unnamed.SkillDao;
import unnamed.SqlDatabase;
import unnamed.SqlHelper;
import unnamed.SuspendContinuation;
import unnamed.SuspendFunction;
import unnamed.TableTracker;
import unnamed.TransactionExecutor;
import unnamed.UnimplementedError;

/**
 * 主数据库的 Room 入口。
 */
public abstract class FuckAndesDatabase {

    /**
     * Single shared instance, volatile so that a write by one thread is visible to readers on
     * other threads without a lock.
     */
    public static volatile FuckAndesDatabase instance;

    /**
     * Current schema version 9; the three migrations below chain 6 to 7, 7 to 8 and 8 to 9, so a
     * stored database at version 6, 7 or 8 reaches this version one step at a time.
     */
    public static final SchemaVersion schemaVersion = new SchemaVersion(9);

    public static final SchemaMigration migration6To7 = Migrations.create(6, 7, new MigrationStep(9));

    public static final SchemaMigration migration7To8 = Migrations.create(7, 8, new MigrationStep(10));

    public static final SchemaMigration migration8To9 = Migrations.create(8, 9, new MigrationStep(11));

    public SqlHelper sqlHelper;

    /**
     * The base version always throws UnimplementedError, so a subclass must override it before
     * anything asks for an open delegate.
     */
    public OpenDelegate createOpenDelegate() {
        throw new UnimplementedError(0);
    }

    public DatabaseCallback callback;

    public Executor queryExecutor;

    public TransactionExecutor transactionExecutor;

    public ConnectionManager connectionManager;

    /**
     * Null until assigned elsewhere; getInvalidationTracker throws through LateinitChecks while it
     * is unset.
     */
    public TableTracker internalTracker;

    public CounterState openState;

    public ThreadLocal threadLocalTransaction;

    public LinkedHashMap typeConverterMap;

    public boolean allowMainThreadQueries;

    /**
     * Starts the open-state counter at zero with its flag cleared, and fences before storing it so
     * those fields are written before the reference is published; main-thread queries start
     * allowed.
     */
    public FuckAndesDatabase() {
        CounterState state = new CounterState(5);
        state.counter = new AtomicInteger(0);
        state.flag = new AtomicBoolean(false);
        VarHandle.storeStoreFence();
        openState = state;
        threadLocalTransaction = new ThreadLocal<>();
        typeConverterMap = new LinkedHashMap<>();
        allowMainThreadQueries = true;
    }

    /**
     * Returns the shared empty list for any input. Each key must be a ClassRef, or the cast in the
     * loop fails.
     */
    public List createAutoMigrations(LinkedHashMap specs) {
        Map typeConverters = new LinkedHashMap<>(MapUtils.mapCapacity(specs.size()));
        for (Map.Entry entry : (Set<Map.Entry>) specs.entrySet()) {
            ClassRef key = (ClassRef) entry.getKey();
            Class javaClass = key.toJavaClass();
            typeConverters.put(javaClass, entry.getValue());
        }
        return EmptyListHolder.INSTANCE;
    }

    public abstract TableTracker createInvalidationTracker();

    public abstract SchemaDelegate getSchemaDelegate();

    /**
     * Builds a list from EmptyIterable, with 10 as the default capacity when the size is unknown,
     * and turns it into a set, so the default result holds no entries.
     */
    public Set getRequiredAutoMigrationSpecs() {
        return CollectionUtils.toSet(new ArrayList<>(CollectionSizes.sizeOrDefault(EmptyIterable.INSTANCE, 10)));
    }

    /**
     * The capacity is sizeOrDefault passed through mapCapacity and raised to at least 16, so a
     * computed 13 becomes 16; the returned map is empty either way.
     */
    public LinkedHashMap getRequiredTypeConverters() {
        int capacity = MapUtils.mapCapacity(CollectionSizes.sizeOrDefault(EmptyIterable.INSTANCE, 10));
        int initialCapacity = capacity < 16 ? 16 : capacity;
        return new LinkedHashMap<>(initialCapacity);
    }

    /**
     * The throw after throwUninitialized is reached only if that call returns, and it marks the
     * branch as ending.
     */
    public final TableTracker getInvalidationTracker() {
        TableTracker tracker = this.internalTracker;
        if (tracker == null) {
            LateinitChecks.throwUninitialized("internalTracker");
            throw null;
        }
        return tracker;
    }

    /**
     * True when the connection manager holds an open helper, meaning a helper factory was
     * configured.
     */
    public final boolean isOpenHelperConfigured() {
        ConnectionManager manager = this.connectionManager;
        if (manager == null) {
            LateinitChecks.throwUninitialized("connectionManager");
            throw null;
        }
        return manager.openHelper != null;
    }

    /**
     * Answers true only when isOpen holds, a helper is configured and that helper's database also
     * reports open. With no helper it reports the error and then answers false.
     */
    public final boolean isHelperDatabaseOpen() {
        if (isOpen()) {
            ConnectionManager manager = this.connectionManager;
            if (manager == null) {
                LateinitChecks.throwUninitialized("connectionManager");
                throw null;
            }
            OpenHelper helper = (OpenHelper) manager.openHelper;
            if (helper == null) {
                Errors.reportError("Cannot return a SupportSQLiteOpenHelper since no SupportSQLiteOpenHelper.Factory was configured with Room.");
                return false;
            }
            if (helper.getDatabase().isOpen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * False while the manager has no open database yet; otherwise it defers to that database's own
     * isOpen.
     */
    public final boolean isOpen() {
        ConnectionManager manager = this.connectionManager;
        if (manager == null) {
            LateinitChecks.throwUninitialized("connectionManager");
            throw null;
        }
        SqlDatabase database = (SqlDatabase) manager.openDatabase;
        if (database != null) {
            return database.isOpen();
        }
        return false;
    }

    /**
     * Looks up a ConnectionElement in the continuation's context. When that element carries a
     * connection, the block reuses it, so nested calls share one connection.
     */
    public final Object useConnection(boolean readOnly, SuspendFunction block, SuspendContinuation continuation) {
        ConnectionManager manager = this.connectionManager;
        if (manager == null) {
            LateinitChecks.throwUninitialized("connectionManager");
            throw null;
        }
        ConnectionPoolHolder poolHolder = (ConnectionPoolHolder) manager.poolHolder;
        ConnectionElement element = (ConnectionElement) continuation.getContext().get(ConnectionElement.KEY);
        PooledConnection current;
        if (element != null) {
            current = element.connection;
        } else {
            current = null;
        }
        Object result;
        if (current != null) {
            // 当前上下文已持有连接，直接复用
            result = block.invoke(current, continuation);
        } else {
            // With no bound connection, the factory and the lazily created pool go into a new
            // PooledConnection with a zero use count. That connection is wrapped in a new
            // ConnectionElement, and the block runs inside that element's context, so
            // useConnection calls made inside the block find and reuse it. Each fence makes the
            // field writes land before the object is handed on.
            ConnectionFactory factory = poolHolder.connectionFactory;
            ConnectionPool pool = (ConnectionPool) poolHolder.lazyPool.getValue();
            PooledConnection connection = new PooledConnection();
            connection.factory = factory;
            connection.pool = pool;
            connection.useCount = new AtomicInteger(0);
            VarHandle.storeStoreFence();
            ConnectionElement newElement = new ConnectionElement();
            newElement.connection = connection;
            VarHandle.storeStoreFence();
            result = ContextRunner.runWithContext(newElement, new LambdaBlock(block, connection, null, 26), continuation);
        }
        return result;
    }

    /**
     * The subclass supplies each DAO accessor.
     */
    public abstract RuntimeDao getRuntimeDao();

    public abstract SkillDao getSkillDao();

    public abstract ArchiveDao getArchiveDao();
}
