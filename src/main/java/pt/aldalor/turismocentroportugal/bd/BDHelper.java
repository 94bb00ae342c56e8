/*
 * ORMLite helper that owns the app's SQLite schema and gives the rest of the app typed reads,
 * upserts and deletes over the item tables. Every class in TABLES gets a table on first open, and
 * any version change drops all of them and creates them again, so an upgrade discards the stored
 * rows. Most public methods go through small generic helpers that print and swallow SQLException
 * and return null or an empty list. getInfo, getBeaconDao and the category-trial methods let the
 * exception reach the caller. Callers get the shared instance from getHelper.
 */
package pt.aldalor.turismocentroportugal.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.ThemesName;

// Local database: one table per back-office item type
public class BDHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "turismocentroportugal.db";
    /**
     * Raising this number runs onUpgrade, which drops every table together with its rows.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * An entity class gets a table only if it is listed here; onCreate and onUpgrade walk this
     * array in order.
     */
    private static final Class<?>[] TABLES = {ItemCalendar.class, ItemInfo.class, ItemNew.class, ItemPublicity.class,
            ItemSubcategory.class, ItemTrial.class, ItemRegisteredUser.class, ItemRanking.class, ItemTeam.class,
            ItemCategory.class, ItemCategoryTrialRel.class, ItemCountry.class, ItemFile360.class, ItemPoint.class,
            ItemBeacon.class};

    /**
     * Kept so getInfo can build a ThemesName, which reads string resources.
     */
    private final Context context;

    public BDHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static BDHelper getHelper() {
        // OpenHelperManager hands back one shared helper for the process and counts each call as a
        // use of it.
        return OpenHelperManager.getHelper(App.getInstance(), BDHelper.class);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure ends the loop, so the tables after the failing one are not created; the error
        // is only printed.
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // With ignoreErrors set to true, tables that do not exist are skipped, and
                // onCreate then builds the full set again.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onCreate(database, connectionSource);
    }

    /**
     * Keys are typed as Object because most tables use a String id while the relation table uses a
     * generated int.
     */
    private <T> Dao<T, Object> dao(Class<T> table) throws SQLException {
        return getDao(table);
    }

    private <T> T byId(Class<T> table, String id) {
        try {
            // Null comes back both when no row has this id and when the query fails.
            return dao(table).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private <T> void save(Class<T> table, T item) {
        try {
            // createOrUpdate inserts when the id is new and updates the stored row otherwise, so
            // syncing the same item again still leaves one row.
            dao(table).createOrUpdate(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void delete(Class<?> table, String id) {
        try {
            // Deleting an id that is not stored changes nothing and raises no error.
            dao(table).deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<ItemInfo> getInfo(String theme) throws SQLException {
        // The menu label is turned into the back-office name, for example the contacts label
        // becomes "Contactos"; a name with no mapping passes through unchanged.
        String boTheme = new ThemesName(context).getBOName(theme);
        // Rows sort by orderValue and then by id. Because id is text, ties sort as strings, so
        // "10" comes before "9". SelectArg binds the theme as a query parameter.
        return dao(ItemInfo.class).queryBuilder().orderBy("orderValue", true).orderBy("id", true)
                .where().eq("theme", new SelectArg(boTheme)).query();
    }

    public List<ItemCalendar> getAgenda() {
        try {
            // data and time are String columns, so the order is textual and follows time order
            // only if the stored formats sort that way.
            return dao(ItemCalendar.class).queryBuilder().orderBy("data", true).orderBy("time", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<ItemPublicity> getPublicity() {
        try {
            return dao(ItemPublicity.class).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public ItemCalendar getCalendarItemById(String id) { return byId(ItemCalendar.class, id); }
    public ItemInfo getInfoById(String id) { return byId(ItemInfo.class, id); }
    public ItemNew getNewsById(String id) { return byId(ItemNew.class, id); }
    public ItemTrial getTrialById(String id) { return byId(ItemTrial.class, id); }
    public ItemRegisteredUser getRegisteredUserById(String id) { return byId(ItemRegisteredUser.class, id); }
    public ItemTeam getTeamById(String id) { return byId(ItemTeam.class, id); }
    public ItemFile360 getFileById(String id) { return byId(ItemFile360.class, id); }

    public void createOrUpdateItemAgenda(ItemCalendar item) { save(ItemCalendar.class, item); }
    public void createOrUpdateItemCategory(ItemCategory item) { save(ItemCategory.class, item); }
    public void createOrUpdateItemCountry(ItemCountry item) { save(ItemCountry.class, item); }
    public void createOrUpdateItemFile(ItemFile360 item) { save(ItemFile360.class, item); }
    public void createOrUpdateItemInfo(ItemInfo item) { save(ItemInfo.class, item); }
    public void createOrUpdateItemNew(ItemNew item) { save(ItemNew.class, item); }
    public void createOrUpdateItemPoint(ItemPoint item) { save(ItemPoint.class, item); }
    public void createOrUpdateItemPublicity(ItemPublicity item) { save(ItemPublicity.class, item); }
    public void createOrUpdateItemRanking(ItemRanking item) { save(ItemRanking.class, item); }
    public void createOrUpdateItemRegisteredUser(ItemRegisteredUser item) { save(ItemRegisteredUser.class, item); }
    public void createOrUpdateItemSubcategory(ItemSubcategory item) { save(ItemSubcategory.class, item); }
    public void createOrUpdateItemTeam(ItemTeam item) { save(ItemTeam.class, item); }
    public void createOrUpdateItemTrial(ItemTrial item) { save(ItemTrial.class, item); }

    public void deleteAgendaRow(String id) { delete(ItemCalendar.class, id); }
    public void deleteCategoryRow(String id) { delete(ItemCategory.class, id); }
    public void deleteCountryRow(String id) { delete(ItemCountry.class, id); }
    public void deleteFileRow(String id) { delete(ItemFile360.class, id); }
    public void deleteInfoRow(String id) { delete(ItemInfo.class, id); }
    public void deleteNewsRow(String id) { delete(ItemNew.class, id); }
    public void deletePointRow(String id) { delete(ItemPoint.class, id); }
    public void deletePublicityRow(String id) { delete(ItemPublicity.class, id); }
    public void deleteRankingRow(String id) { delete(ItemRanking.class, id); }
    public void deleteRegisteredUserRow(String id) { delete(ItemRegisteredUser.class, id); }
    public void deleteSubcategoryRow(String id) { delete(ItemSubcategory.class, id); }
    public void deleteTeamRow(String id) { delete(ItemTeam.class, id); }
    public void deleteTrialRow(String id) { delete(ItemTrial.class, id); }

    public Dao<ItemBeacon, Object> getBeaconDao() throws SQLException {
        return dao(ItemBeacon.class);
    }

    public ItemBeacon getBeacon(String uuid, String minor, String major) {
        // Uses the same composite key as the ItemBeacon constructor, so letter case in the uuid
        // does not matter, but minor and major must match exactly.
        return byId(ItemBeacon.class, ItemBeacon.key(uuid, minor, major));
    }

    public void deleteBeacon(String uuid, String minor, String major) {
        delete(ItemBeacon.class, ItemBeacon.key(uuid, minor, major));
    }

    private ItemCategoryTrialRel categoryTrialRel(String categoryId, String trialId) throws SQLException {
        QueryBuilder<ItemCategoryTrialRel, Object> query = dao(ItemCategoryTrialRel.class).queryBuilder();
        // SelectArg binds both ids as parameters, and only the first matching row is returned.
        query.where().eq("categoryId", new SelectArg(categoryId)).and().eq("trialId", new SelectArg(trialId));
        return query.queryForFirst();
    }

    public boolean searchItemCategoryTrialByIds(String categoryId, String trialId) throws SQLException {
        return categoryTrialRel(categoryId, trialId) != null;
    }

    public void updateCategoryTrialRel(ItemCategoryTrialRel relation) throws SQLException {
        // The pair must already be stored. Its generated id is copied onto the argument so that
        // update writes over that row.
        relation.id = categoryTrialRel(relation.getCategoryId(), relation.getTrialId()).id;
        dao(ItemCategoryTrialRel.class).update(relation);
    }

    public void insertCategoryTrialRel(ItemCategoryTrialRel relation) throws SQLException {
        // create fills in the generated id and does not look for an existing pair;
        // searchItemCategoryTrialByIds reports whether one exists.
        dao(ItemCategoryTrialRel.class).create(relation);
    }
}
