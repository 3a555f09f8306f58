/*
 * Renders each gazetteer result as one line of text in a list. The part of the name up to and
 * including the first comma gets one colour, and the rest gets another. Rows are reused through a
 * holder kept in the view's tag, so the text view is looked up only when a row is first inflated.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.search;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;

/**
 * Creates a view for each list item
 * 
 */
public class SearchResultAdapter extends ArrayAdapter<GazetteerResult> {

    private final LayoutInflater mLayoutInflater;
    private final static String GEOCONTEXT_SEPARATOR = ",";

    public SearchResultAdapter(Context context, List<GazetteerResult> results) {
        super(context, android.R.layout.simple_list_item_1, results);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ResultHolder resultHolder;
        View view = convertView;

        // A recycled row already carries its holder in its tag. Only a new row is inflated, given
        // the item background and tagged, and the tag is then read back on both paths.
        if (view == null) {
            view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
            view.setBackgroundResource(R.drawable.selector_search_item);
            resultHolder = new ResultHolder();
            resultHolder.setTextView((TextView) view.findViewById(android.R.id.text1));
            view.setTag(resultHolder);
        }

        resultHolder = (ResultHolder) view.getTag();

        final GazetteerResult result = getItem(position);

        SpannableString text = new SpannableString(result.getName());
        // Colour the name up to the separator, and the geographic context after it
        final int commaIndex = result.getName().indexOf(GEOCONTEXT_SEPARATOR);
        // For "Mill Lane, Leeds" the comma is at index 9, so the name colour spans 0 to 10, comma
        // included, and the context colour covers " Leeds". With no comma, indexOf gives -1, so
        // the first span is empty and the context colour covers the whole name.
        text.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.search_gazetteer_result_name)), 0, 1 + commaIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.search_gazetteer_result_context)), 1 + commaIndex, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultHolder.getTextView().setText(text);

        return view;
    }

    /**
     * Caches the row's text view so getView need not search the row's views again.
     */
    private class ResultHolder {
        private TextView mText;

        public void setTextView(TextView textView) {
            mText = textView;
        }

        public TextView getTextView() {
            return mText;
        }
    }

}
