/*
 * Lazily opens a single SQLite connection source under the user's home directory. It creates the
 * table for each of the nine entities if absent and stores one DAO per entity in BaseViewModel's
 * static fields. getInstance must therefore run before any code uses those DAOs. getSetting only
 * delegates to BaseViewModel.
 */
package com.gardatra.utils;

import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.FavoriteRecord;
import com.gardatra.entity.FileConfigRecord;
import com.gardatra.entity.FileJumpRecord;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.entity.ShareRecord;
import com.gardatra.entity.SystemSet;
import com.gardatra.entity.UploadRecord;
import com.gardatra.entity.UserRecord;
import com.gardatra.view.BaseViewModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

/**
 * Opens the SQLite database in ~/gardatra_data once, creates any missing table and hands the DAOs
 * to BaseViewModel.
 */
public class DatabaseHelper {
    /**
     * Assigned only inside the synchronized getInstance.
     */
    private static DatabaseHelper instance;

    private final ConnectionSource connectionSource;

    private DatabaseHelper() throws SQLException {
        File dataDir = new File(System.getProperty("user.home"), "gardatra_data");
        // The result is ignored because an already existing directory also returns false.
        dataDir.mkdirs();
        String url = "jdbc:sqlite:" + new File(dataDir, "gardatra.db").getAbsolutePath();
        // All nine DAOs share this one connection source.
        connectionSource = new JdbcConnectionSource(url);
        BaseViewModel.userRecordDao = createDao(UserRecord.class);
        BaseViewModel.systemSetDao = createDao(SystemSet.class);
        BaseViewModel.historyRecordDao = createDao(HistoryRecord.class);
        BaseViewModel.favoriteRecordDao = createDao(FavoriteRecord.class);
        BaseViewModel.fileJumpRecordDao = createDao(FileJumpRecord.class);
        BaseViewModel.downloadRecordDao = createDao(DownloadRecord.class);
        BaseViewModel.uploadRecordDao = createDao(UploadRecord.class);
        BaseViewModel.fileConfigRecordDao = createDao(FileConfigRecord.class);
        BaseViewModel.shareRecordDao = createDao(ShareRecord.class);
    }

    private <T> Dao<T, Integer> createDao(Class<T> clazz) throws SQLException {
        // Existing tables are left untouched, so a new database file gets every table on first
        // start and an existing one keeps its data.
        TableUtils.createTableIfNotExists(connectionSource, clazz);
        return DaoManager.createDao(connectionSource, clazz);
    }

    /**
     * A database that cannot be opened stops the program here, before any UI.
     */
    public static synchronized DatabaseHelper getInstance() {
        // Synchronization keeps two threads from opening the database twice; a failed attempt
        // leaves instance null, so a later call tries again.
        if (instance == null) {
            try {
                instance = new DatabaseHelper();
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the database", e);
            }
        }
        return instance;
    }

    /**
     * A global setting, read as BaseViewModel.getSetting does.
     */
    public String getSetting(String key, String defaultVal) {
        // Because the call goes through an instance, getInstance has already set up the DAOs that
        // BaseViewModel needs.
        return BaseViewModel.getSetting(key, defaultVal);
    }
}
