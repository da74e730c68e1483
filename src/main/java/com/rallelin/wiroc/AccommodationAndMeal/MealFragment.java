/*
 * Rebuilds a vertical list of meals from the local database. For each stored date it adds a date
 * header, then one row per distinct meal type on that date, whose text lists every item of that
 * type as bullets. loadMeals does the whole rebuild; it runs once when the view is created and
 * again whenever a "syncBroadcast" arrives while the fragment is resumed. The receiver is
 * registered in onResume and removed in onPause, so reloads only happen while the screen is
 * visible.
 */
package com.rallelin.wiroc.AccommodationAndMeal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meals stored by the sync: one header per day, and under it one row per meal type with its
 * items (mealItem holds the JSON array of the meal's "items"). Reloads on "syncBroadcast".
 */
public class MealFragment extends Fragment {

    private LinearLayout mealContainer;
    private TextView emptyText;
    /**
     * Kept from onCreateView because loadMeals also runs later from the broadcast receiver, which
     * has no inflater of its own.
     */
    private LayoutInflater inflater;
    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meal, container, false);
        this.inflater = inflater;
        mealContainer = (LinearLayout) view.findViewById(R.id.meal_container);
        emptyText = (TextView) view.findViewById(R.id.meal_empty_text);
        loadMeals();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        intentFilter.setPriority(1000);
        // A new receiver is created on each resume and overwrites the field, and that is the
        // instance onPause unregisters, so the two calls must stay paired.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadMeals();
            }
        };
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    private void loadMeals() {
        // Clearing first makes each reload replace the previous rows instead of appending a second
        // copy below them.
        mealContainer.removeAllViews();
        CommonTables commonTables = new CommonTables(getActivity());
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor dates = commonTables.getMealDates();
        if (dates.moveToFirst()) {
            do {
                // Column 0 holds the date as a long, which both labels the header and keys the
                // type and item queries below.
                long date = dates.getLong(0);
                View header = inflater.inflate(R.layout.row_meal_date, mealContainer, false);
                ((TextView) header.findViewById(R.id.meal_date_text)).setText(AppConstant.formatDate(date));
                mealContainer.addView(header);

                ArrayList<String> types = new ArrayList<>();
                Cursor typeCursor = commonTables.getMealTypes(date);
                if (typeCursor.moveToFirst()) {
                    do {
                        // The type cursor can repeat a type, so only its first occurrence in
                        // cursor order is kept; for example Lunch, Dinner, Lunch gives two rows,
                        // Lunch then Dinner.
                        if (!types.contains(typeCursor.getString(0))) {
                            types.add(typeCursor.getString(0));
                        }
                    } while (typeCursor.moveToNext());
                }
                typeCursor.close();

                for (String type : types) {
                    View row = inflater.inflate(R.layout.row_meal, mealContainer, false);
                    ((TextView) row.findViewById(R.id.meal_type_text)).setText(type);
                    ((TextView) row.findViewById(R.id.meal_items_text)).setText(getItemsText(commonTables.getMealItems(type, date)));
                    mealContainer.addView(row);
                }
            } while (dates.moveToNext());
        }
        // The count is read before the cursor is closed; no dates means no headers were added and
        // the empty message is shown.
        boolean empty = dates.getCount() == 0;
        dates.close();
        commonTables.close();

        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * One line per item. An item is either a plain string or an object with a "name".
     */
    private String getItemsText(Cursor itemCursor) {
        // Items from every row of the cursor are joined into one text, with a newline before each
        // bullet except the first; for example rows ["Rice","Dal"] and [{"name":"Tea"}] give three
        // bullet lines.
        StringBuilder text = new StringBuilder();
        if (itemCursor.moveToFirst()) {
            do {
                try {
                    JSONArray items = new JSONArray(itemCursor.getString(0));
                    for (int i = 0; i < items.length(); i++) {
                        Object item = items.get(i);
                        String name = item instanceof JSONObject ? ((JSONObject) item).optString("name") : String.valueOf(item);
                        if (text.length() > 0) {
                            text.append("\n");
                        }
                        text.append("\u2022 ").append(name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (itemCursor.moveToNext());
        }
        itemCursor.close();
        return text.toString();
    }
}
