/*
 * Fills a RecyclerView from a list of ContentItems in which position 0 is a header built from the
 * first three items and every later position p shows items[p + 2]. onCreateViewHolder picks the
 * header or item layout from getItemViewType. onBindViewHolder then dispatches on the holder
 * class, handing each image URL and its view to aky and setting titles in a font loaded from
 * assets. Click listeners attached in the holders add the same offsets, 1 or 2, to e() before
 * calling the OnItemClickListener given to setOnItemClickListener. The touch listener methods do
 * nothing.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smartadserver.displaysdk.R;

import java.util.List;

public class BannerFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecyclerView.OnItemTouchListener{
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final String TAG = BannerFeedAdapter.class.getSimpleName();
    Activity activity;
    ContentItem feed;
    List<ContentItem> items;

    public BannerFeedAdapter(ContentItem feed, List<ContentItem> items, Activity a) {
        this.feed = feed;
        this.items = items;
        activity = a;
    }

    private ContentItem getItem(int position){
        return items.get(position);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // Two fewer than the list, because the header uses three items but is one row: with 10
        // items there are 8 rows, the header from items 0 to 2 and rows 1 to 7 showing items 3 to
        // 9.
        return items.size() - 2;
    }

    /**
     * Null until setOnItemClickListener is called; clicks before then are ignored.
     */
    private OnItemClickListener listener;
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    /**
     * Only position 0 gets the header type; all others get the item type.
     */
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
            View v;
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.channel_header, viewGroup, false);
            viewHolder = new BannerViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.content_item, viewGroup, false);
            viewHolder = new ItemViewHolder(v);
        } else {
            // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so this throws only if a new
            // type is added there without a layout here.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    /**
     * The main image goes to aky with a callback that logs its size, while side images and
     * captions are set only in dual-pane mode.
     */
    private void bindHeader(BannerViewHolder holder, ContentItem mainItem, ContentItem sideItemOne, ContentItem sideItemTwo) {
        aky.a(activity)
                .a(mainItem.getImageUrl())
                .a(holder.mainImage)
                .a( new atf() {
                    @Override
                    public void a(int w, int h)
                    {
                        Log.i(TAG, "onSizeReady => w = " + w + "h = " + h);
                    }
                });
        // Without the dual-pane layout the header has no side images or captions.
        final boolean dualPane = holder.sideImageOne != null;
        if (dualPane) {
            aky.a(activity).a(sideItemOne.getImageUrl()).a(holder.sideImageOne);
            aky.a(activity).a(sideItemTwo.getImageUrl()).a(holder.sideImageTwo);
        }

        // A non-empty subtitle goes on a second line, e.g. title "News" and subtitle "Daily" show
        // as "News", a line break, then "Daily".
        String header_title = (mainItem.getSubtitle().isEmpty())?
                mainItem.getTitle() : mainItem.getTitle() + "\n" + mainItem.getSubtitle();
        // The font is created from the asset file again on every bind.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Museo_Slab_700.otf");
        holder.titleView.setText(header_title);
        holder.titleView.setTypeface(tf);
        if (dualPane) {
            holder.captionOne.setText(sideItemOne.getTitle());
            holder.captionTwo.setText(sideItemTwo.getTitle());
            holder.captionOne.setTypeface(tf);
            holder.captionTwo.setTypeface(tf);
        }
        // Posting defers the reads until after layout, when the views have real sizes; the
        // runnable only logs them.
        holder.mainImage.post(new Runnable() {
            @Override
            public void run() {
                int w = holder.mainImage.getWidth();
                int h = holder.mainImage.getHeight();

                Log.i(TAG, "post => w = " + holder.mainImage.getWidth() +
                        "h = " + holder.mainImage.getHeight());
                if (dualPane) {
                    Log.i(TAG, "post => w = " + holder.sideImageOne.getWidth() +
                            "h = " + holder.sideImageOne.getHeight());
                    Log.i(TAG, "post => w = " + holder.sideImageTwo.getWidth() +
                            "h = " + holder.sideImageTwo.getHeight());
                }
            }
        });
    }

    /**
     * The header always uses items 0, 1 and 2 whatever i is, so the list must hold at least three
     * items; item rows read items[i + 2].
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof BannerViewHolder) {
            final ContentItem mainItem = items.get(0);
            final ContentItem sideItemOne = items.get(1);
            final ContentItem sideItemTwo = items.get(2);
            BannerViewHolder holder = (BannerViewHolder) viewHolder;
            bindHeader(holder, mainItem, sideItemOne, sideItemTwo);
        } else if (viewHolder instanceof ItemViewHolder) {
            ContentItem item = getItem(i + 2);
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            aky.a(activity).a(item.getImageUrl()).a(holder.image);
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    int w = holder.itemView.getWidth();
                    int h = holder.itemView.getHeight();
                }
            });
            holder.title.setText(item.getTitle());
            Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Museo_Slab_700.otf");
            holder.title.setTypeface(tf);
        }
    }

    /**
     * Listeners are attached once per holder. Side views are looked up only when R.bool.dualPane
     * is true and stay null otherwise, which is how bindHeader detects dual-pane mode.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView mainImage;
        ImageView sideImageOne;
        ImageView sideImageTwo;
        private final TextView titleView;
        private TextView captionOne = null;
        private TextView captionTwo = null;

        public BannerViewHolder(final View itemView) {
            super(itemView);
            mainImage = (ImageView) itemView.findViewById(R.id.img_header_bg);
            mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The main image reports e() as is, and the side images add 1 and 2, matching
                    // items 1 and 2 used for the header.
                    if (listener != null) {
                        listener.onItemClick(itemView, e());
                    }
                }
            });
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            if(activity.getResources().getBoolean(R.bool.dualPane)) {
                sideImageOne = (ImageView) itemView.findViewById(R.id.img_channel_banner_side_one);
                sideImageTwo = (ImageView) itemView.findViewById(R.id.img_channel_banner_side_two);
                captionOne = (TextView) itemView.findViewById(R.id.item_img_one);
                captionTwo = (TextView) itemView.findViewById(R.id.item_img_two);

                sideImageOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(itemView, e() + 1);
                        }
                    }
                });

                sideImageTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(itemView, e() + 2);
                        }
                    }
                });
            }
        }
    }

    /**
     * The whole row is clickable and reports e() plus 2, the same offset onBindViewHolder uses
     * with getItem.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        private final TextView title;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            //initialize your ui elements here

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, e() + 2);
                    }
                }
            });

            image = (ImageView) itemView.findViewById(R.id.item_img);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Returning false means the adapter never takes over a touch gesture from the list.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {}
}
