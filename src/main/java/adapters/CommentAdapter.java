/*
 * Shows each comment JSON object as a one-line list row: the platform's simple_list_item_1
 * TextView is reused and its text is replaced with the object's comment field.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<JSONObject> {

    public CommentAdapter(Context context, List<JSONObject> comments) {
        super(context, android.R.layout.simple_list_item_1, comments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // optString returns an empty string when the comment key is missing, so a row never fails
        // on absent data.
        row.setText(getItem(position).optString("comment"));
        return row;
    }
}
