/*
 * Shows a paging banner whose pages each display an image for one entry of mRecommendList and open
 * a screen when tapped. getView maps the pager position to a list index with getPosition, loads
 * the banner URL of a RecommendVO through ImageLoader at mWidth by mHeight, and shows the bundled
 * banner drawable for any other entry. The click listener re-reads the entry and branches first on
 * kind and then on type. Each branch that opens something first records a UserHabitService event.
 * When the loop flag is set, getCount reports 500 pages and getPosition folds each page back into
 * the list range.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.RecommendVO;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.StoryService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.BookCollectionActivity;
import com.caldevio.kada.ui.activity.CateBookListActivity;
import com.caldevio.kada.ui.activity.CateStoryListActivity;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.kada.ui.activity.StoryCollectionActivity;
import com.caldevio.kada.ui.tabfragment.MainFragment;
import com.caldevio.kada.ui.viewpage.RecyclingPagerAdapter;
import com.caldevio.utils.BitmapUtils;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends RecyclingPagerAdapter {

    private Context mContext;
    private List<BaseVO> mRecommendList;
    private int mWidth;
    private int mHeight;
    /**
     * When true, getCount reports a fixed 500 pages instead of the list size, and getPosition
     * wraps every page index onto the list.
     */
    private boolean isInfiniteLoop;

    /**
     * The width and height become the decode size passed to ImageLoader for every banner image.
     * Looping starts off.
     */
    public BannerAdapter(Context context, List<BaseVO> recommendList, int width, int height) {
        this.mContext = context;
        this.mRecommendList = recommendList;
        this.mWidth = width;
        this.mHeight = height;
        this.isInfiniteLoop = false;
    }

    /**
     * Sets only the context. The list starts empty; the image size and the loop flag keep their
     * field defaults.
     */
    public BannerAdapter(Context context) {
        this.mContext = context;
        this.mRecommendList = new ArrayList<BaseVO>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {

        // A recycled page keeps its old image and click listener. Each branch below therefore
        // resets both, which is why the non-RecommendVO branch clears the listener.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.banner_item_layout, null);
        }

        // With an empty list the page is returned unbound. getPosition would leave the index
        // unchanged, and mRecommendList.get on an empty list would throw.
        if (mRecommendList.size() != 0) {
            ImageView imageView = (ImageView) convertView.findViewById(R.id.cover);

            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

            // Wraps the pager position onto the list. For example, with 3 entries, page 7 reads
            // index 7 % 3 = 1.
            BaseVO baseVO = mRecommendList.get(getPosition(position));

            if (baseVO instanceof RecommendVO) {

                String url = ((RecommendVO) baseVO).getBannerUrl();

                DisplayImageOptions options = KaDaApplication.Options.getListOptions();
                ImageSize imageSize = new ImageSize(mWidth, mHeight);
                ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), options, imageSize, null, null);
                // A new listener is made on each bind and captures this page's final position. The
                // entry is looked up again at click time, so the click acts on what the list holds
                // at that moment.
                imageView.setOnClickListener(new KaDaApplication.OnClickWithSound() {
                    @Override
                    public void onClickWithSound(View v) {
                        BaseVO baseVO = mRecommendList.get(getPosition(position));

                        if (baseVO instanceof RecommendVO) {

                            RecommendVO recommendVO = (RecommendVO) baseVO;

                            // Kind 1 opens story and listening screens. Any other kind falls
                            // through to the book branches further down, which test the same type
                            // values 1 to 4.
                            if (recommendVO.getKind() == 1) {
                                if (recommendVO.getType() == 1) {
                                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openstory", TimeUtil.currentTime()));
                                    // The content text is trimmed and parsed as an integer id. For
                                    // example, " 42 " gives 42. Non-numeric text makes
                                    // Integer.parseInt throw NumberFormatException.
                                    ListenActivity.startActivity(mContext, Integer.parseInt(recommendVO.getContent().trim()), true);

                                } else if (recommendVO.getType() == 4) {
                                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openstory_collect", TimeUtil.currentTime()));
                                    StoryCollectionActivity.startActivity(mContext, Integer.parseInt(recommendVO.getContent().trim()));

                                } else if (recommendVO.getType() == 2) {
                                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openhtml", TimeUtil.currentTime()));
                                    // Type 2 passes the untrimmed content string to
                                    // RedirectActivity together with the flag 1.
                                    RedirectActivity.startActivity(mContext, recommendVO.getContent(), 1);
                                } else if (recommendVO.getType() == 3) {
                                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openstory_category", TimeUtil.currentTime()));
                                    List<Category> categoryList = StoryService.loadCategoryFromCache();
                                    int categoryId = Integer.parseInt(recommendVO.getContent().trim());
                                    Category category = null;
                                    // The cache is only searched when the id is nonzero and the
                                    // cache is non-empty. In that case a missing match opens
                                    // nothing. For content "5" and cached ids [3, 5], the cached
                                    // category 5 opens. With id 0 or no cache, a new Category is
                                    // built from the parsed id and the banner name.
                                    if (categoryId != 0 && categoryList != null && categoryList.size() > 0) {
                                        for (int i = 0; i < categoryList.size(); i++) {
                                            if (categoryList.get(i).getCategoryId() == categoryId) {
                                                category = categoryList.get(i);
                                                break;
                                            }
                                        }
                                        if (category != null) {
                                            CateStoryListActivity.startActivity(mContext, category);
                                        }
                                    } else
                                        CateStoryListActivity.startActivity(mContext, new Category(Integer.parseInt(recommendVO.getContent().trim()), recommendVO.getName()));
                                }

                            } else if (recommendVO.getType() == 1) {
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openbook", TimeUtil.currentTime()));
                                // Only the id and name are filled in before the BookInfo is handed
                                // to MainFragment.playBook, with null for the other two arguments.
                                BookInfo info = new BookInfo();
                                info.setBookId(Integer.parseInt(recommendVO.getContent().trim()));
                                info.setName(recommendVO.getName());
                                MainFragment.playBook(info, null, null);

                            } else if (recommendVO.getType() == 3) {
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openbook_category", TimeUtil.currentTime()));
                                // The anonymous TypeToken subclass keeps the generic
                                // List<Category> type at runtime, which Gson needs to deserialize
                                // a generic list from the cache file.
                                List<Category> categoryList = FileUtils.loadFromFile(BookService.cateListCacheFilePath(), new TypeToken<List<Category>>() {
                                });

                                // Trimming before the length test makes whitespace-only content
                                // count as empty.
                                String cateIdStr = recommendVO.getContent().trim();
                                Category category = null;

                                // A non-empty id with a cached list opens only a match whose id is
                                // nonzero. Without a cached list, a non-empty id builds a Category
                                // from the parsed content and the banner name. An empty id opens
                                // nothing.
                                if (cateIdStr.length() > 0 && categoryList != null && categoryList.size() > 0) {
                                    // Integer.valueOf throws NumberFormatException if the trimmed
                                    // content is not an integer.
                                    Integer cateId = Integer.valueOf(cateIdStr);
                                    for (int i = 0; i < categoryList.size(); i++) {
                                        if (categoryList.get(i).getCategoryId() == cateId) {
                                            category = categoryList.get(i);
                                            break;
                                        }
                                    }
                                    if (category != null && category.getCategoryId() != 0) {
                                        CateBookListActivity.startActivity(mContext, category);
                                    }
                                } else if (cateIdStr.length() > 0)
                                    CateBookListActivity.startActivity(mContext, new Category(Integer.parseInt(recommendVO.getContent().trim()), recommendVO.getName()));

                            } else if (recommendVO.getType() == 4) {
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openbook_collect", TimeUtil.currentTime()));
                                // Type 4 parses the content as a collection id. It uses the same
                                // trim-and-parse rule as the story branch.
                                BookCollectionActivity.startActivity(mContext, Integer.parseInt(recommendVO.getContent().trim()));
                            } else if (recommendVO.getType() == 2) {
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit(""+recommendVO.getId(), "clickbanner_openhtml", TimeUtil.currentTime()));
                                RedirectActivity.startActivity(mContext, recommendVO.getContent(), 1);
                            }
                        }
                    }
                });
            } else {
                // Entries that are not RecommendVO show the packaged banner drawable. Clearing the
                // listener stops a recycled page from acting on a previous entry's tap.
                imageView.setImageBitmap(BitmapUtils.readBitMap(mContext, R.drawable.banner));
                imageView.setOnClickListener(null);
            }

        }

        return convertView;
    }

    /**
     * The 500 is reported even for an empty list. In that case every getView call returns its view
     * unbound.
     */
    @Override
    public int getCount() {
        /*
         * return the infinite loop count,or just return ad images list size.
         */
        return isInfiniteLoop ? 500 : mRecommendList.size();
    }

    /**
     * get really position
     */
    public int getPosition(int position) {
        // Plain modulo of the list size: with 4 entries, pages 0, 4, 8 all map to index 0. An
        // empty list returns the position unchanged, and getView never reads from the list in that
        // case.
        return mRecommendList.size() != 0 ? position % mRecommendList.size() : position;
    }

    /**
     * Only changes the field. getCount reads it on each call, so the new value applies to counts
     * asked for afterwards.
     */
    public void setIsInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
    }

}
