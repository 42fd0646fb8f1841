/*
 * A list of usages tied to a DaoSession. Its own elements are what saveInDb inserts, while
 * getUsageList ignores them and reads every stored usage from the database.
 */
package de.gartatra.washapp.android.rest.response;

import de.gartatra.washapp.android.models.DaoSession;
import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.models.UsageDao;

import java.util.ArrayList;

/**
 * Usage class list
 *
 */
public class UsageList extends ArrayList<Usage> {

  private final DaoSession mDaoSession;
  private final UsageDao mUsageDao;

  public UsageList(DaoSession daoSession){
    mDaoSession = daoSession;
    mUsageDao = daoSession.getUsageDao();
  }
  
  public ArrayList<Usage> getUsageList() {
    ArrayList<Usage> usages = new ArrayList<>();
    // Any failure while loading yields an empty list instead of an exception.
    try {
      usages.addAll(mUsageDao.loadAll());
    } catch (Exception e) {
      usages = new ArrayList<>();
    }
    return usages;
  }

  /**
   * Saves all usages in database.
   */
  public void saveInDb() {
    // Plain insert, not replace, so usages whose keys are already stored fail instead of
    // overwriting.
    mUsageDao.insertInTx(this);
  }

  /**
   * Delete all usages in database.
   */
  public void deleteUsagesInDb() {
    mUsageDao.deleteAll();
  }
}
