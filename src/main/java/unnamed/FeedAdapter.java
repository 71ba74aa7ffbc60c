/*
 * Fills a RecyclerView with a header at position 0, drawn from the separate feed item, and one row
 * for each later position, drawn from items. onBindViewHolder asks getItem for i + 1 and getItem
 * subtracts 1, so the row at position p shows items[p] and items[0] is never shown as a row.
 * Images and their views are handed to aky, and titles use a font loaded from assets on each bind.
 * Clicks go to the OnItemClickListener given to setOnItemClickListener, the header reporting e()
 * and rows e() plus 1.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smartadserver.displaysdk.R;

import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerView.OnItemTouchListener {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    Activity activity;
    ContentItem feed;
    List<ContentItem> items;

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "hELLO" becomes "Hello"; an
     * empty string makes substring(0, 1) throw.
     */
    private String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public FeedAdapter(ContentItem feed, List<ContentItem> items, Activity a) {
        this.feed = feed;
        this.items = items;
        activity = a;
    }

    /**
     * Subtracts the 1 that onBindViewHolder adds, so the net index equals the adapter position.
     */
    private ContentItem getItem(int position){
        return items.get(position - 1);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * One row per item, the header taking the place of items[0]: 5 items give the header plus rows
     * 1 to 4 showing items 1 to 4.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        if(isHeaderPosition(i)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_header, viewGroup, false);
            viewHolder = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.content_item, viewGroup, false);

            viewHolder = new ItemViewHolder(v);
        } else {
            // Not reached while getItemViewType returns only the two defined types.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            aky.a(activity).a(feed.getImageUrl()).a(holder.image);
            Html.fromHtml("<b>" + feed.getSubtitle() + "</b>");
            // A non-empty subtitle goes on a second line below the feed title; otherwise the title
            // stands alone.
            String header_title = (feed.getSubtitle().isEmpty())? feed.getTitle() : feed.getTitle() + "\n" + feed.getSubtitle();
            Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Museo_Slab_700.otf");
            holder.title.setTypeface(tf);
            holder.title.setText(header_title);
        } else if (viewHolder instanceof ItemViewHolder){
            ContentItem item = getItem(i + 1);
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            aky.a(activity).a(item.getImageUrl()).a(holder.image);
            final ItemViewHolder finalHolder = holder;
            viewHolder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    int w = finalHolder.itemView.getWidth();
                    int h = finalHolder.itemView.getHeight();

                }
            });
            holder.title.setText(item.getTitle());
            Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Museo_Slab_700.otf");
            holder.title.setTypeface(tf);
        }
    }

    /**
     * The whole header is clickable and reports e() unchanged.
     */
    class HeaderViewHolder extends  RecyclerView.ViewHolder {
        ImageView image;
        private final TextView title;

        public HeaderViewHolder(final View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.img_header_bg);
            //initialize your ui elements here
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, e());
                    }
                }
            });
            title = (TextView) itemView.findViewById(R.id.item_title);
        }
    }

    /**
     * Rows report e() plus 1 to the listener, which stays null until setOnItemClickListener is
     * called; clicks before then are ignored.
     */
    class ItemViewHolder extends  RecyclerView.ViewHolder {
        ImageView image;
        private final TextView title;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            //initialize your ui elements here

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, e() + 1);
                    }
                }
            });

            image = (ImageView) itemView.findViewById(R.id.item_img);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private OnItemClickListener listener;
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }


    /**
     * Returning false means the adapter never takes over touch events from the list.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }

}
