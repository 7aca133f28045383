/*
 * Backs the user info view with the logged-in account's name, avatar, storage and VIP data, plus
 * the list of stored accounts, each exposed as a JavaFX property. Account data is cached in static
 * fields shared by all instances. The constructor either runs the background command to fetch that
 * data or republishes the cache. Fetching happens on worker threads, while every property write is
 * posted to the FX thread through Platform.runLater.
 */
package com.gardatra.view.user;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.entity.UserRecord;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;

import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UserInfoViewModel implements ViewModel {
    /**
     * Static caches filled by getUserInfo and reused by later instances, so reopening the view
     * skips the network calls; spaceObj and vipObj serve disk_type 1 and pan115Info serves
     * disk_type 2.
     */
    public static JSONObject spaceObj;
    public static JSONObject vipObj;
    public static JSONObject pan115Info;

    private ObjectProperty<JSONObject> spaceInfoObj = new SimpleObjectProperty<>();
    private ObjectProperty<JSONObject> vipInfoObj = new SimpleObjectProperty<>();
    private ObjectProperty<JSONObject> pan115InfoObj = new SimpleObjectProperty<>();
    private ObjectProperty<List<UserRecord>> userList = new SimpleObjectProperty<>();
    private StringProperty avatar = new SimpleStringProperty();
    private StringProperty username = new SimpleStringProperty();

    public UserInfoViewModel() {
        // Fetch only when the cache for the current disk type is incomplete: disk_type 1 with
        // spaceObj set but vipObj null refetches both, disk_type 2 checks only pan115Info, and any
        // other type always takes the cached branch.
        if ((BaseViewModel.userRecord.getDisk_type() == 1 &&
                (null == spaceObj || null == vipObj))
                || (BaseViewModel.userRecord.getDisk_type() == 2 && null == pan115Info)
        ) {
            command.execute();
        } else {
            Platform.runLater(() -> {
                username.set(BaseViewModel.userRecord.getShowName());
                // A missing or empty avatar is set to "" so the property does not keep a previous
                // account's image.
                if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getAvatar())) {
                    avatar.set(BaseViewModel.userRecord.getAvatar());
                } else {
                    avatar.set("");
                }
            });

            // Each cached object is published only if present, and the user list is not loaded in
            // this branch; refreshUserList does that.
            if (null != spaceObj) {
                Platform.runLater(() -> spaceInfoObj.set(spaceObj));
            }
            if (null != vipObj) {
                Platform.runLater(() -> vipInfoObj.set(vipObj));
            }
            if (null != pan115Info) {
                Platform.runLater(() -> pan115InfoObj.set(pan115Info));
            }
        }
    }

    public void hidePopover() {
    }

    public ObjectProperty<List<UserRecord>> userListProperty() {
        return this.userList;
    }

    public String getUsername() {
        return username.get();
    }

    public void setUsername(String username) {
        this.username.set(username);
    }

    public StringProperty usernameProperty() {
        return username;
    }

    public ObjectProperty<JSONObject> spaceInfoObjProperty() {
        return this.spaceInfoObj;
    }

    public JSONObject getPan115InfoObj() {
        return pan115InfoObj.get();
    }

    public ObjectProperty<JSONObject> pan115InfoObjProperty() {
        return pan115InfoObj;
    }

    public void setPan115InfoObj(JSONObject pan115InfoObj) {
        this.pan115InfoObj.set(pan115InfoObj);
    }

    public ObjectProperty<JSONObject> vipInfoObjProperty() {
        return this.vipInfoObj;
    }

    public StringProperty avatarProperty() {
        return avatar;
    }

    /**
     * Sets name and avatar from BaseViewModel.userRecord, then fetches account data on a new
     * thread, storing each result in the static cache before handing it to the FX thread.
     */
    private void getUserInfo() {
        new Thread(() -> {
            Platform.runLater(() -> {
                username.set(BaseViewModel.userRecord.getShowName());
                if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getAvatar())) {
                    avatar.set(BaseViewModel.userRecord.getAvatar());
                } else {
                    avatar.set("");
                }
            });

            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                spaceObj = BaseViewModel.aliOpenApi.getSpaceInfo();
                // The local copy pins the value given to runLater, so a later reassignment of the
                // static field cannot change what the property receives.
                final JSONObject fetchedSpace = spaceObj;
                Platform.runLater(() -> spaceInfoObj.set(fetchedSpace));

                vipObj = BaseViewModel.aliWebApi.getVipInfo();

                // When the open API reports thirdPartyVip, an entry named 三方权益 with its expiry is
                // appended to the web API's vipList; because that list belongs to vipObj, the
                // cached object itself now includes it.
                JSONObject openVipObj = BaseViewModel.aliOpenApi.getVipInfo();
                if (null != openVipObj) {
                    JSONArray vipList = vipObj.getJSONArray("vipList");
                    if (openVipObj.getBoolean("thirdPartyVip")) {
                        JSONObject thirdObj = new JSONObject();
                        thirdObj.put("name", "三方权益");
                        thirdObj.put("expire", openVipObj.getLong("thirdPartyVipExpire"));
                        vipList.add(thirdObj);
                    }
                }

                // openVipObj is published on the "vipChange" channel even when it is null.
                BaseViewModel.MsgCenter.publish("vipChange", openVipObj);
                final JSONObject fetchedVip = vipObj;
                Platform.runLater(() -> vipInfoObj.set(fetchedVip));
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                pan115Info = BaseViewModel.pan115Api.getUserInfo(BaseViewModel.userRecord.getOpen_access_token());
                final JSONObject fetchedPan115 = pan115Info;
                Platform.runLater(() -> pan115InfoObj.set(fetchedPan115));
            }

        }).start();
    }

    /**
     * Queries every stored account with a non-null user_id, highest id first, keeps one record per
     * user_id through Utils.distinctByKey and sets the result on the FX thread. The query runs on
     * the calling thread, so callers keep it off the FX thread, as refreshUserList and the command
     * do; errors are printed and leave userList unchanged.
     */
    public void createUserList() {
        try {
            QueryBuilder<UserRecord, Integer> statementBuilder = BaseViewModel.userRecordDao.queryBuilder();
            statementBuilder.where().isNotNull("user_id");
            statementBuilder.orderBy("id",false);
            List<UserRecord> userRecordList = BaseViewModel.userRecordDao.query(statementBuilder.prepare());
            Platform.runLater(() -> {
                final List<UserRecord> uniqueByUserId = userRecordList.stream()
                        .filter(Utils.distinctByKey(b -> b.getUser_id()))
                        .toList();

                // An empty query result yields a new empty list.
                if (!userRecordList.isEmpty()) {
                    userList.set(uniqueByUserId);
                } else {
                    userList.set(new ArrayList<>());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshUserList() {
        new Thread(() -> createUserList()).start();
    }

    /**
     * The true flag makes DelegateCommand run action in the background, so createUserList's query
     * stays off the FX thread, while getUserInfo still starts its own thread.
     */
    private Command command = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() throws Exception {
            getUserInfo();
            createUserList();
        }
    }, true);

    public Command getCommand() {
        return command;
    }
}
