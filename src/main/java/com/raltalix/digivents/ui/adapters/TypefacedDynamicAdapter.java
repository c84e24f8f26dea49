package com.raltalix.digivents.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows of an object list (object maps), filterable by their text fields. */
public class TypefacedDynamicAdapter extends BaseAdapter implements Filterable {

    protected final Context context;
    protected final List<Map<String, Object>> all;
    protected List<Map<String, Object>> shown;

    public TypefacedDynamicAdapter(Context context, List<Map<String, Object>> rows) {
        this.context = context;
        this.all = new ArrayList<>(rows);
        this.shown = new ArrayList<>(rows);
    }

    @Override
    public int getCount() { return shown.size(); }

    @Override
    public Map<String, Object> getItem(int position) { return shown.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * A com_raltalix_dynamic_row_layout row: the title field, the other preview text fields
     * below it, and the first image field (the image box is hidden without one).
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.com_raltalix_dynamic_row_layout, parent, false);
        Map<String, Object> obj = getItem(position);
        ViewGroup title = row.findViewById(R.id.llDynamicRowTitle);
        ViewGroup subtitle = row.findViewById(R.id.llDynamicRowSubtitle);
        String image = null;
        for (String key : obj.keySet()) {
            Object value = obj.get(key);
            if (key.contains("@@") || value == null) continue;
            boolean isTitle = Boolean.TRUE.equals(obj.get(key + "@@titolo"));
            if ("IMMAGINE".equals(obj.get(key + "@@type"))) {
                if (image == null) image = value.toString();
            } else if (isTitle || Boolean.TRUE.equals(obj.get(key + "@@preview"))) {
                TextView tv = new TextView(context);
                tv.setTextAppearance(context, isTitle ? R.style.FontTextLista : R.style.FontText);
                tv.setTag(isTitle ? "@@titolo" : null);
                tv.setText(value.toString());
                (isTitle ? title : subtitle).addView(tv);
            }
        }
        String url = Utility.drawableUrl(image, 1);
        if (url.isEmpty()) {
            row.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(url, (ImageView) row.findViewById(R.id.ivDinamicRow));
        }
        Utility.setAppFont((ViewGroup) row, context);
        return row;
    }

    /** Removes the row whose "Id" (or "fabipdf" when the Id is 0) is id. */
    public void deleteItem(String id) {
        for (List<Map<String, Object>> list : java.util.Arrays.asList(all, shown)) {
            for (int i = list.size() - 1; i >= 0; i--) {
                Object rowId = list.get(i).get("Id");
                if (rowId == null || "0".equals(rowId.toString())) rowId = list.get(i).get("fabipdf");
                if (rowId != null && id.equals(rowId.toString())) list.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                String needle = Utility.stripAccent(text == null ? "" : text.toString()).toLowerCase();
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> row : all) {
                    if (needle.isEmpty()) found.add(row);
                    else for (Map.Entry<String, Object> e : row.entrySet()) {
                        if (!e.getKey().contains("@@") && e.getValue() instanceof String
                                && Utility.stripAccent((String) e.getValue()).toLowerCase().contains(needle)) {
                            found.add(row);
                            break;
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                shown = (List<Map<String, Object>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
