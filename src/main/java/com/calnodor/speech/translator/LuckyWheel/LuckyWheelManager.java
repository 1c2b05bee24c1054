/*
 * Holds the prize list for the lucky wheel and a coin balance that persists across launches. A
 * single shared instance is created lazily. init stores the context and builds the prizes from a
 * fixed JSON string. That context is later used to read and write the balance in the app's private
 * SharedPreferences. Until init runs, prizes is null and the balance lives only in memory.
 */
package com.calnodor.speech.translator.LuckyWheel;

import android.content.Context;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuckyWheelManager {
    private Context context;
    private List<Prize> prizes;
    private int bonusPoint = 0;
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static LuckyWheelManager instance;

    private LuckyWheelManager() {
    }

    public static LuckyWheelManager getInstance() {
        if (instance == null) {
            instance = new LuckyWheelManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        loadConfig();
    }

    public List<Prize> getPrizes() {
        return prizes;
    }

    public void loadConfig() {
        String lwConfig = "[{\"tt\":\"5\",\"tp\":\"coin\",\"p\":5},{\"tt\":\"20\",\"tp\":\"coin\",\"p\":20},{\"tt\":\"10\",\"tp\":\"coin\",\"p\":10},{\"tt\":\"$10\",\"tp\":\"cash\"},{\"tt\":\"100\",\"tp\":\"coin\",\"p\":100},{\"tt\":\"Mystery gift\",\"tp\":\"mystery\"},{\"tt\":\"1,000,000\",\"tp\":\"coin\"},{\"tt\":\"$1\",\"tp\":\"cash\"}]";

        Log.d("certain", "lwConfig = " + lwConfig);

        // Each call replaces the list. If parsing fails partway, the catch keeps the prizes built
        // so far, so the list can be shorter than the JSON array.
        prizes = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(lwConfig);
            int count = arr.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = arr.getJSONObject(i);
                Prize prize = new Prize();
                // index is the entry's 0-based position in the array.
                prize.setIndex(i);
                // tt is the label text and tp the type (coin, cash or mystery). Points stay 0 when
                // p is absent.
                prize.setText(obj.getString("tt"));
                prize.setType(obj.getString("tp"));
                if (obj.has("p")) {
                    prize.setPoints(obj.getInt("p"));
                }
                prizes.add(prize);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public int getBonusPoint() {
        // Zero doubles as "not loaded yet", so a balance of 0 re-reads preferences on every call,
        // while any nonzero value is cached and returned without touching storage. The file is
        // named after the package, and the key falls back to the current value.
        if (bonusPoint == 0 && context != null) {
            bonusPoint = context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE).getInt("bonus_point", bonusPoint);
        }
        return bonusPoint;
    }

    public void addBonusPoint(int points) {
        // The saved balance is read first, so the new points add to it. The in-memory value
        // changes even without a context. apply() writes asynchronously.
        this.bonusPoint = getBonusPoint() + points;
        if (context != null) {
            context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE).edit().putInt("bonus_point", bonusPoint).apply();
        }
    }

    /**
     * Being Serializable, a prize can be put into a Bundle or an Intent as an extra.
     */
    public static class Prize implements Serializable {
        private String type;
        /**
         * Stays 0 unless the config entry has a p value.
         */
        private int points;
        private int index;
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public int getPoints() {
            return points;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
