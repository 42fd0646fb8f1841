/*
 * Holds one DAO per entity type for a single unit of work. Each DAO is built from its own copy of
 * the master's config, so its identity cache belongs to this session alone. The entity classes are
 * registered with the base session so its generic entity methods reach the matching DAO, and clear
 * empties all three caches at once.
 */
package de.gartatra.washapp.android.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig carwashDaoConfig;
    private final DaoConfig washPackageDaoConfig;
    private final DaoConfig usageDaoConfig;

    private final CarwashDao carwashDao;
    private final WashPackageDao washPackageDao;
    private final UsageDao usageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope created next private to this session instead of shared
        // through the master's map; get returns null for an unregistered class, which makes clone
        // throw.
        carwashDaoConfig = daoConfigMap.get(CarwashDao.class).clone();
        carwashDaoConfig.initIdentityScope(type);

        washPackageDaoConfig = daoConfigMap.get(WashPackageDao.class).clone();
        washPackageDaoConfig.initIdentityScope(type);

        usageDaoConfig = daoConfigMap.get(UsageDao.class).clone();
        usageDaoConfig.initIdentityScope(type);

        // Each DAO receives this session, which CarwashDao hands on to the Carwash objects it
        // attaches.
        carwashDao = new CarwashDao(carwashDaoConfig, this);
        washPackageDao = new WashPackageDao(washPackageDaoConfig, this);
        usageDao = new UsageDao(usageDaoConfig, this);

        registerDao(Carwash.class, carwashDao);
        registerDao(WashPackage.class, washPackageDao);
        registerDao(Usage.class, usageDao);
    }
    
    public void clear() {
        // Only cached objects are dropped; the DAOs stay usable, and later loads read fresh rows.
        carwashDaoConfig.clearIdentityScope();
        washPackageDaoConfig.clearIdentityScope();
        usageDaoConfig.clearIdentityScope();
    }

    public CarwashDao getCarwashDao() {
        return carwashDao;
    }

    public WashPackageDao getWashPackageDao() {
        return washPackageDao;
    }

    public UsageDao getUsageDao() {
        return usageDao;
    }

}
