/*
 * Part of the local server; stands in for the cloud drive's member service
 * (member.aliyundrive.com): the daily sign-in. Each sign_in_list call signs the account in for
 * today and answers this month's sign-ins, oldest first (so the last one is today's).
 */
package localserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

public class Member {
    public static final String HOST = "member.aliyundrive.com";

    private final Store store;

    public Member(Store store) {
        this.store = store;
    }

    public void register(Router r) {
        r.add(HOST, "POST", "/v1/activity/sign_in_list", c -> {
            Store.Account a = store.user(c.bearer(), "web");
            LocalDate today = LocalDate.now();
            if (!a.sign_in_days.contains(today.toString())) {
                a.sign_in_days.add(today.toString());
                store.changed();
            }
            JSONArray logs = new JSONArray();
            for (String day : a.sign_in_days) {
                LocalDate d = LocalDate.parse(day);
                if (d.getYear() == today.getYear() && d.getMonth() == today.getMonth()) {
                    JSONObject reward = new JSONObject(true);
                    reward.put("name", "签到奖励");
                    reward.put("description", "第" + (logs.size() + 1) + "天签到");
                    JSONObject log = new JSONObject(true);
                    log.put("day", logs.size() + 1);
                    log.put("calendarDay", d.getDayOfMonth());
                    log.put("date", day);
                    log.put("status", "normal");
                    log.put("isReward", false);
                    log.put("reward", reward);
                    logs.add(log);
                }
            }
            JSONObject result = new JSONObject(true);
            result.put("subject", "每日签到");
            result.put("signInCount", logs.size());
            result.put("signInLogs", logs);
            JSONObject o = new JSONObject(true);
            o.put("success", true);
            o.put("result", result);
            return o;
        });
    }
}
