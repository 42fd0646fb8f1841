/*
 * Holds a carwash list from the server plus the server ids of deleted carwashes, and mirrors them
 * into the local greenDAO database. saveInDb stores the carwashes, then their wash packages linked
 * by each carwash's local id, and records a sync timestamp. deleteCarWashes looks up carwashes by
 * server id in chunks and removes them with their packages. Both delete methods remove wash
 * packages before carwashes.
 */
package de.gartatra.washapp.android.rest.response;

import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.CarwashDao;
import de.gartatra.washapp.android.models.DaoSession;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.models.WashPackageDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Class representing Carwash objects
 *
 */
public class CarWashList {

  /**
   * Carwashes from the response, each carrying its wash packages.
   */
  private ArrayList<Carwash> listWaschstrassen;
  /**
   * Server ids of carwashes to remove; deleteCarWashes appends the ids of listWaschstrassen here,
   * so each call grows this list.
   */
  private ArrayList<Integer> listDeleted;

  public ArrayList<Carwash> getCarWashList() {
    return listWaschstrassen;
  }

  public ArrayList<Integer> getDeleted() {
    return listDeleted;
  }

  /**
   * Save all carwashes in local database.
   *
   * @param daoSession DaoSession
   * @param userSettings UserSettings
   * @param isFirstLogIn not used
   */
  public void saveInDb(DaoSession daoSession, UserSettings userSettings, boolean isFirstLogIn) {
    CarwashDao carWashDao = daoSession.getCarwashDao();
    WashPackageDao wpDao = daoSession.getWashPackageDao();
    // With an empty list nothing is written and the last sync date keeps its old value.
    if (listWaschstrassen.size() > 0) {
      // Rows with an existing key are replaced, so re-sent carwashes update in place.
      carWashDao.insertOrReplaceInTx(listWaschstrassen);
      ArrayList<WashPackage> listWashPackages = new ArrayList<>();
      for (Carwash carwash : listWaschstrassen) {
        for (WashPackage wp : carwash.getProgramme()) {
          // Runs after the carwash insert, so each package gets the id of the carwash as stored.
          wp.setCarwashToWashPackagesKey(carwash.getId());
          listWashPackages.add(wp);
        }
      }
      if (listWashPackages.size() > 0) {
        wpDao.insertOrReplaceInTx(listWashPackages);
      }
      // A non-empty table records the current time as the last sync date; an empty one resets it
      // to 0.
      if (carWashDao.count() > 0) {
        userSettings.save(UserSettings.KEY_LAST_SYNC_DATE, System.currentTimeMillis());
      } else {
        userSettings.save(UserSettings.KEY_LAST_SYNC_DATE, 0L);
      }
    }
  }

  /**
   * Delete the carwashes of this list and the deleted ones, with their wash packages,
   * from the local database.
   *
   * @param daoSession DaoSession
   */
  public void deleteCarWashes(DaoSession daoSession) {
    List<Carwash> delCarWashes = new ArrayList<>();
    // Listed carwashes are deleted as well as the ones the server reported as deleted.
    for (Carwash carwash : listWaschstrassen) {
      listDeleted.add(carwash.getIdServer());
    }
    // Query the server ids in chunks of 100
    for (int i = 0; i < listDeleted.size(); i += 100) {
      // A fresh builder per chunk keeps where conditions from earlier chunks out of the query.
      QueryBuilder<Carwash> qb = daoSession.getCarwashDao().queryBuilder();
      int nextIndex;
      if (listDeleted.size() <= (i + 100)) {
        nextIndex = listDeleted.size();
      } else {
        nextIndex = i + 100;
      }
      List<Integer> sublistDeleted = listDeleted.subList(i, nextIndex);
      qb.where(CarwashDao.Properties.IdServer.in(sublistDeleted));
      delCarWashes.addAll(qb.list());
    }
    ArrayList<Long> lWp = new ArrayList<>();
    for (Carwash cw : delCarWashes) {
      lWp.add(cw.getId());
    }
    // The set drops duplicate local ids, which appear when the same server id was queried in more
    // than one chunk.
    Set<Long> lWpAux = new HashSet<>(lWp);
    ArrayList<Long> lWpAux2 = new ArrayList<>(lWpAux);
    QueryBuilder<WashPackage> qbWP = daoSession.getWashPackageDao().queryBuilder();
    qbWP.where(WashPackageDao.Properties.CarwashToWashPackagesKey
        .in(lWpAux2));
    List<WashPackage> listWp = qbWP.list();
    // Packages go before their carwashes, so no package is left pointing at a removed carwash.
    daoSession.getWashPackageDao().deleteInTx(listWp);
    daoSession.getCarwashDao().deleteInTx(delCarWashes);
  }

  /**
   * Delete all carwashes in local database.
   *
   * @param daoSession DaoSession
   */
  public void deleteAllCarWashes(DaoSession daoSession) {
    daoSession.getWashPackageDao().deleteAll();
    daoSession.getCarwashDao().deleteAll();
  }
}
