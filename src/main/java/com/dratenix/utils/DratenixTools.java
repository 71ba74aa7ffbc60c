/*
 * Static helpers for a TV social app: web-service key names, a grid of half-hour periods, timeline
 * JavaScript and filter widgets, and global helpers for image options, social login state,
 * thumbnail choice and banner ads. The grid code works in 30-minute periods. getBeginOfPeriod and
 * getEndOfPeriod give a period's bounds, and getProgramLayoutWeight turns a program's overlap with
 * that period into a weight out of 30, which matches the weight sum set by buildChannelContainer.
 * isTwitterConnected and isFacebookConnected both derive from whichSocialConnection, which reads
 * the Facebook session and Twitter registration on every call. No state is kept; every helper
 * works only on its arguments and constants.
 */
package com.dratenix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import biz.solvalor.utils.KBTools;
import biz.solvalor.utils.twitter.KBTwitterSession;

import com.facebook.Session;
import com.facebook.SessionState;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Program;
import com.dratenix.social.models.Program.UIButton;
import com.dratenix.social.models.Program.UIList;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

import com.androidquery.callback.ImageOptions;
import com.androidquery.AQuery;

public class DratenixTools
{
    public static class DratenixWebServices
    {
        public static final String PARAM_API = "api";
        public static final String PARAM_CALL = "call";

        // Call parameters.
        public static final String PARAM_SHOWS = "shows";
        public static final String PARAM_CHANNELS = "channels";
        public static final String PARAM_EPISODES = "episodes";
        public static final String PARAM_HAS_CHECKIN = "hasCheckedin";
        public static final String PARAM_MAX_GUIDE_DATE = "maxGuideDate";
        public static final String PARAM_MAX_GUIDE_DATE_TIMESTAMP = "maxGuideDate_timestamp";
        public static final String PARAM_NB_CHECKIN = "nbCheckin";
        public static final String PARAM_UID_ADDUSER = "adduser";
        public static final String PARAM_USER_ID = "userId_str";
        public static final String PARAM_UID = "uid_str";
        public static final String PARAM_RESULT_CHECKIN = "result";
        public static final String PARAM_CHANNEL_DATA = "accounts";
        public static final String PARAM_CHANNEL_TWEET_DATA = "tweetData";
        public static final String PARAM_GRID_FROM_DATE = "fromDate_timestamp_str";
        public static final String PARAM_GRID_DURATION = "duration_str";

        public static final String PARAM_UPDATE_USER_FACEBOOK_ID = "facebookId";
        public static final String PARAM_CHANNEL_FACEBOOK_ID = "facebookAccount";
        public static final String PARAM_UPDATE_USER_FACEBOOK_FRIENDS = "facebookFriends_str";
        public static final String PARAM_UPDATE_USER_TWITTER_ID = "twitterId";
        public static final String PARAM_CHANNEL_TWITTER_ID = "twitterAccount";
        public static final String PARAM_UPDATE_USER_TWITTER_FRIENDS = "twitterFriends_str";

        /**
         * Also used as the stored property key that the timeline builders read to fill
         * "userId_str".
         */
        public static final String UID = "uid";
    }
    
    public static class DratenixGrid
    {
        /**
         * Get the end of the 30' period starting at the given datetime, ex; "2013/05/01 08:00" -> "2013/05/01 08:30". And "2013/05/01 08:30" -> "2013/05/01 09:00".
         */
        public static DateTime getEndOfPeriod(DateTime currentDatetime)
        {
            // Only a minute of exactly 30 moves to the next hour; any other minute gives :30 of
            // the same hour, so 08:45 returns 08:30. The input is therefore expected to be a
            // period start at :00 or :30.
            int hourOfD = currentDatetime.hourOfDay().get();
            int minuteOfH = 0;
            
            if (currentDatetime.minuteOfHour().get() == 30)
            {
                hourOfD++;
            }
            else
            {
                minuteOfH = 30;
            }
                
            // At 23:30 the hour becomes 24, which withTime rejects, so the else branch returns the
            // next midnight instead: 2013/05/01 23:30 gives 2013/05/02 00:00.
            if (hourOfD < 24)
            {
                return currentDatetime.withTime(hourOfD, minuteOfH, 0, 0);
            }
            else
            {
                return currentDatetime.withTime(0, 0, 0, 0).plusDays(1);
            }
        }
        
        /**
         * Get current datetime's associated beginning datetime, ex; "2013/05/01 08:15" -> "2013/05/01 08:00". [30' period]
         */
        public static DateTime getBeginOfPeriod(DateTime currentDatetime)
        {
            int hourOfD = currentDatetime.hourOfDay().get();
            int minuteOfH = 0;
            
            // Minutes from 30 on map to :30 and the others to :00, so 08:45 gives 08:30.
            if (currentDatetime.minuteOfHour().get() >= 30)
            {
                minuteOfH = 30;
            }
            
            // Seconds and millis are cleared, so 08:15:42 gives exactly 08:00:00.000 and the
            // isEqual checks against period bounds can match.
            return currentDatetime.withTime(hourOfD, minuteOfH, 0, 0);
        }
        
        /**
         * Formats the program's diffusion hours as "HH:mm - HH:mm".
         */
        public static String getDisplayableHoursForProgram(Program program)
        {
            // Both timestamps become DateTimes in the default time zone, so the displayed hours
            // follow the device zone.
            DateTime programBegin = new DateTime(program.getDiffusionTimestamp());
            DateTime programEnd = new DateTime(program.getEndDiffusionTimestamp());

            int beginHour = programBegin.hourOfDay().get();
            int beginMinute = programBegin.minuteOfHour().get();
            int endHour = programEnd.hourOfDay().get();
            int endMinute = programEnd.minuteOfHour().get();

            // Each field is zero-padded by hand to two digits, e.g. a program from 8:05 to 10:30
            // gives "08:05 - 10:30".
            return (beginHour < 10 ? "0" + beginHour : String.valueOf(beginHour)) + ":"
                    + (beginMinute < 10 ? "0" + beginMinute : String.valueOf(beginMinute)) + " - "
                    + (endHour < 10 ? "0" + endHour : String.valueOf(endHour)) + ":"
                    + (endMinute < 10 ? "0" + endMinute : String.valueOf(endMinute));
        }
        
        public static LinearLayout buildChannelContainer(AQuery aq)
        {
            LinearLayout channelContainer = (LinearLayout) aq.id(R.id.gridChannelProgramContainer).getView();
            
            // The sum of 30 equals the minutes in one grid period, so a child weighted by
            // getProgramLayoutWeight gets a width proportional to its minutes; a 15-minute program
            // fills half the row.
            channelContainer.setWeightSum(30);
            
            return channelContainer;
        }
        
        /**
         * Returns how many minutes (0 to 30) of the program fall within the period, choosing one
         * of four cases by whether the program starts at or before the period begin and ends at or
         * after the period end.
         */
        public static int getProgramLayoutWeight(Program program, DateTime periodBegin, DateTime periodEnd)
        {
            DateTime programBegin = new DateTime(program.getDiffusionTimestamp());
            DateTime programEnd = new DateTime(program.getEndDiffusionTimestamp());
            
            int duration = 0; 
                        
            if ((programBegin.isBefore(periodBegin.getMillis())) || (programBegin.isEqual(periodBegin.getMillis())) )
            {
                if ((programEnd.isAfter(periodEnd.getMillis())) || (programEnd.isEqual(periodEnd.getMillis())))
                {
                    // The program covers the whole period, e.g. 07:30–09:00 against 08:00–08:30,
                    // so it gets the full weight.
                    duration = 30;
                }
                else
                {
                    // A program that ends exactly at the period start contributes no width.
                    if (programEnd.isEqual(periodBegin.getMillis()))
                    {
                        duration = 0;
                    }
                    else
                    {
                        // Minutes from the period start to the program end; minutesBetween is
                        // negative here because the second argument is earlier, so abs is taken.
                        // For period 08:00–08:30 and program 07:45–08:10 this gives 10.
                        duration = Math.abs(Minutes.minutesBetween(programEnd,
                                periodBegin).getMinutes());
                    }
                }
            }
            else
            {
                if ((programEnd.isAfter(periodEnd.getMillis())) || (programEnd.isEqual(periodEnd.getMillis())))
                {
                    // The program starts inside the period and runs past its end, so only the
                    // minutes up to the period end count: 08:20–09:00 in 08:00–08:30 gives 10.
                    duration = Math.abs(Minutes.minutesBetween(periodEnd,
                            programBegin).getMinutes());
                }
                else
                {
                    // The program lies wholly inside the period and gets its own length:
                    // 08:05–08:20 gives 15.
                    duration = Math.abs(Minutes.minutesBetween(programEnd,
                            programBegin).getMinutes());
                }
            }
            
            return duration;
        }
        
        public static void buildLayoutForProgram(final SocialActivity activity, AQuery aq, final Program program, int gridChannelPosition)
        {
            aq.id(R.id.programHours).text(getDisplayableHoursForProgram(program));
            aq.id(R.id.programTitle).text(program.getTitle());
            // The type label is the name of the second entry in the program's lists, so at least
            // two entries are required.
            aq.id(R.id.programType).text(program.getLists().get(1).getName());
            
            View.OnClickListener onListener = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    activity.switchToProgramDetails(program);
                }
            };
            
            // Details open on click only when a description exists; without one, the more-info
            // view is hidden and no listener is set.
            if ((program.getDescription() == null) || (program.getDescription().equals("")))
            {
                aq.id(R.id.moreInfos).gone();
            }
            else
            {
                // The root view and each text view share one listener, so a tap anywhere on the
                // cell opens the details.
                aq.getView().setOnClickListener(onListener);
                aq.id(R.id.programHours).getView().setOnClickListener(onListener);
                aq.id(R.id.programTitle).getView().setOnClickListener(onListener);
                aq.id(R.id.programType).getView().setOnClickListener(onListener);
                aq.id(R.id.moreInfos).getView().setOnClickListener(onListener);
            }
            
            // For grid positions up to 10 the more-info view is hidden even when a description
            // exists, while the click listeners set above stay active.
            if (gridChannelPosition <= 10)
            {
                aq.id(R.id.moreInfos).gone();
            }
        }
    }
    
    public static class DratenixTimeline
    {
        /**
         * Builds a "javascript:" URL that wraps the script in an immediately invoked function. The
         * Facebook post loads only if Application.Init returns 1, and the user id comes from the
         * stored UID property.
         */
        public static String buildTimelineJSForFacebookPost(Context ctx, int listId, String idShow, String idPost)
        {
            String js = "if(Application.Init({\"userId_str\":\""+ KBTools.readProperty(ctx, DratenixTools.DratenixWebServices.UID) +"\", \"lists\":["+listId+"], \"showId_str\":\""+idShow+"\"}) == 1) {Application.Timeline.LoadFacebookPostWithComments('"+idPost+"');}";
            String javascript = "javascript:(function() { " + js + "})()";
            return javascript;
        }
        
        /**
         * Same Init call as the Facebook variant, but filters is spliced in unquoted as the value
         * of "buttons", so the caller must pass a valid JSON value as text.
         */
        public static String buildTimelineJSForProgramWithFilters(Context ctx, int listId, String idShow, String filters)
        {
            String js = "if(Application.Init({\"userId_str\":\""+ KBTools.readProperty(ctx, DratenixTools.DratenixWebServices.UID) +"\", \"lists\":["+listId+"], \"showId_str\":\""+idShow+"\"}) == 1) {Application.Timeline.Load({\"buttons\":"+filters+"});}";
            String javascript = "javascript:(function() { " + js + "})()";
            return javascript;
        }
        
        public static RadioButton buildFilterRadioButton(Context context, UIList uiList,
                                                         int backgroundResource, int colorResource, boolean checked)
        {
            // To support diff dpi
            final float scale = context.getResources().getDisplayMetrics().density;
            
            RadioButton radioButton = new RadioButton(context);
            // The view id is the list's id, so a checked id in a RadioGroup maps straight back to
            // its list.
            radioButton.setId(uiList.getId());
            radioButton.setText(uiList.getName());
            radioButton.setButtonDrawable(backgroundResource);
            radioButton.setTextColor(context.getResources().getColor(colorResource));
            radioButton.setChecked(checked);

            // Adds 10dp of left padding converted to pixels with rounding: at density 1.5, 10 ×
            // 1.5 + 0.5 = 15.5, which truncates to 15 px.
            radioButton.setPadding(radioButton.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                    radioButton.getPaddingTop(),
                    radioButton.getPaddingRight(),
                    radioButton.getPaddingBottom());

            return radioButton;
        }

        public static CheckBox buildFilterCheckBox(Context context, UIButton uiButton,
                                                   int backgroundResource, int colorResource, boolean checked)
        {
            // To support diff dpi
            final float scale = context.getResources().getDisplayMetrics().density;

            CheckBox checkBox = new CheckBox(context);
            // The view id is the button's id, so each checkbox can be matched back to its filter
            // button.
            checkBox.setId(uiButton.getId());
            checkBox.setText(uiButton.getName());
            checkBox.setButtonDrawable(backgroundResource);
            checkBox.setTextColor(context.getResources().getColor(colorResource));
            checkBox.setChecked(checked);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                }
            });

            // Same 10dp left padding as the radio button, converted with the same rounding.
            checkBox.setPadding(checkBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                                checkBox.getPaddingTop(),
                                checkBox.getPaddingRight(),
                                checkBox.getPaddingBottom());

            return checkBox;
        }
    }
    
    public static class DratenixGlobal
    {
        /**
         * These are distinct codes, not bit flags: TWITTER_AND_FACEBOOK is 2, not 0 | 1, so
         * callers must compare against each value.
         */
        public static final int TWITTER_SOCIAL_CONNECTION = 0;
        public static final int FACEBOOK_SOCIAL_CONNECTION = 1;
        public static final int TWITTER_AND_FACEBOOK_SOCIAL_CONNECTION = 2;
        public static final int NO_SOCIAL_CONNECTION = -1;
        
        /**
         * Passing -1 for ratio or fallback leaves that option at its ImageOptions default.
         */
        public static ImageOptions getImageLoadingOptions(AQuery aq, String imageSource, int fallback, float ratio, boolean fit)
        {
            ImageOptions options = new ImageOptions();

            // The cached bitmap for this source is used as the preset, so an image already in
            // AQuery's cache can show at once while loading runs.
            Bitmap preset = aq.getCachedImage(imageSource);

            if (ratio != -1)
            {
                options.ratio = ratio;
            }

            // Memory caching follows the fit argument, while file caching is always on.
            options.memCache = fit;
            options.fileCache = true;
            options.targetWidth = 0;

            if (fallback != -1)
            {
                options.fallback = fallback;
            }
            
            options.preset = preset;
            options.animation = AQuery.FADE_IN_NETWORK;

            return options;
        }
        
        public static boolean isTwitterConnected(Context activity)
        {
            int socialConnection = whichSocialConnection(activity);
            
            // True for both the Twitter-only code and the combined code.
            return ((socialConnection == TWITTER_SOCIAL_CONNECTION) || (socialConnection == TWITTER_AND_FACEBOOK_SOCIAL_CONNECTION)) ;
        }
        
        public static boolean isFacebookConnected(Context activity)
        {
            int socialConnection = whichSocialConnection(activity);
            
            // True for both the Facebook-only code and the combined code.
            return ((socialConnection == FACEBOOK_SOCIAL_CONNECTION) || (socialConnection == TWITTER_AND_FACEBOOK_SOCIAL_CONNECTION));
        }
        
        public static int whichSocialConnection(Context activity)
        {
            int socialConnection = NO_SOCIAL_CONNECTION;
            
            // Facebook counts as active in any session state other than CREATED,
            // CLOSED_LOGIN_FAILED and CLOSED, so states such as OPENING also count.
            boolean isFacebookActive = (Session.getActiveSession().getState() != SessionState.CREATED) && (Session.getActiveSession().getState() != SessionState.CLOSED_LOGIN_FAILED) && (Session.getActiveSession().getState() != SessionState.CLOSED);
            
            // The two flags map to the four codes: Twitter and Facebook give 2, Twitter only gives
            // 0, Facebook only gives 1, and neither gives -1.
            if (KBTwitterSession.isRegisteredWithTwitter(activity))
            {
                socialConnection = isFacebookActive ? TWITTER_AND_FACEBOOK_SOCIAL_CONNECTION : TWITTER_SOCIAL_CONNECTION;
            }
            else
            {
                socialConnection = isFacebookActive ? FACEBOOK_SOCIAL_CONNECTION : NO_SOCIAL_CONNECTION;
            }
            
            return socialConnection;
        }
        
        public static String getProgramThumbUrlAccordingToScreenDensity(Program program, int screenDensityScaleGroup)
        {
            String thumbUrl;
            
            // Only the five listed density constants choose the smartphone picture; any other
            // value, such as DisplayMetrics.DENSITY_TV, gets the tablet picture.
            switch (screenDensityScaleGroup)
            {
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_XXHIGH:
                    thumbUrl = program.getPictureSmarphone();
                    break;
                
                default:
                    thumbUrl = program.getPictureTablet();
                    break;
            }
            
            return thumbUrl;
        }

        public static void displayAd(final Activity activity, SASBannerView sasBannerView, final View bannerContainer, String[] bannerParams)
        {
            SASRotatingImageLoader loaderView = new SASRotatingImageLoader(activity);
            // The loader gets a semi-transparent black background so it stays visible over most
            // ads.
            loaderView.setBackgroundColor(0x66000000); // we set a semi transparent background so the loader is visible on almost any ad
            sasBannerView.setLoaderView(loaderView);

            // bannerParams needs at least three entries. Entries 0 and 2 must parse as integers,
            // or parseInt throws NumberFormatException before any ad loads, and entry 1 is passed
            // as a string.
            sasBannerView.loadAd(Integer.parseInt(bannerParams[0]), bannerParams[1],
                                 Integer.parseInt(bannerParams[2]), true, "", new SASAdView.AdResponseHandler()
            {
                @Override
                public void adLoadingCompleted(SASAdElement adElement)
                {
                    // Do nothing
                }

                @Override
                public void adLoadingFailed(Exception e)
                {
                    // The visibility change is posted through runOnUiThread so the view is touched
                    // on the UI thread. GONE collapses the whole container, so a failed ad takes
                    // no space in the layout.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            bannerContainer.setVisibility(View.GONE);
                        }
                    });
                }
            });
            
        }
    }
}
