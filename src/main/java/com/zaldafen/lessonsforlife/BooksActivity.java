/*
 * Lists recommended books as tappable rows. onCreate sends the user through the restart intent
 * when SharedStaticFields.engine is null; otherwise, for each of seven books, it decodes a
 * thumbnail, reads title and description strings, and passes them with a link and an event name to
 * addBookToView. That method inflates a row, fills it, attaches one click listener to its image,
 * title and description, and appends it to the container. A click opens the link and logs the
 * row's event only when opening did not throw.
 */
package com.zaldafen.lessonsforlife;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;

public class BooksActivity extends android.support.v7.app.AppCompatActivity {
    public final String screenName = "lfl.BooksActivity";
    private final AppUtils helper = AppUtils.getInstance();
    private FirebaseAnalytics analytics =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.BooksActivity");

        super.onCreate(savedInstanceState);
        // The check comes before analytics is initialized, so on this path analytics stays null,
        // but the activity finishes before any row listener could read it.
        if (SharedStaticFields.engine == null) {
            Crashlytics.log("BooksActivity launchSplash");
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            this.finish();
            return;
        }

        Crashlytics.log("BooksActivity onCreate");

        // Must be assigned before the rows are built, since their listeners read this field when
        // clicked.
        analytics  = SharedStaticFields.initAnalytics(this);

        setContentView(R.layout.activity_books);
        AppUtils.enableActionBarUp(this);
        setTitle(getResources().getString(R.string.books));

        // Rows are appended in call order, so the books appear in the order of the calls below.
        LinearLayout bookContainer = findViewById(R.id.bookContainer);


        Resources res = getResources();

        // Each thumbnail is decoded at full resource size on the main thread during onCreate.
        Bitmap thumbnail = BitmapFactory.decodeResource(res, R.drawable.alchemist);
        String bookTitle = res.getString(R.string.alchemist_title);
        String bookDescription = res.getString(R.string.alchemist_desc);
        String url = "http://amzn.to/2uSQJgV";
        // The last string becomes the analytics event name logged, with no bundle, when this row
        // is clicked.
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_alchemist", bookContainer);


        thumbnail = BitmapFactory.decodeResource(res, R.drawable.think_and_grow_rich);
        bookTitle = res.getString(R.string.think_and_grow_rich_title);
        bookDescription = res.getString(R.string.think_and_grow_rich_desc);
        url = "http://amzn.to/2tUVyJp";
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_think_and_grow_rich", bookContainer);

        thumbnail = BitmapFactory.decodeResource(res, R.drawable.seven_habits);
        bookTitle = res.getString(R.string.seven_habits_title);
        bookDescription = res.getString(R.string.seven_habits_desc);
        url = "http://amzn.to/2tpJJdB";
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_seven_habits", bookContainer);

        thumbnail = BitmapFactory.decodeResource(res, R.drawable.who_moved_my_cheese);
        bookTitle = res.getString(R.string.who_moved_my_cheese_title);
        bookDescription = res.getString(R.string.who_moved_my_cheese_desc);
        url = "http://amzn.to/2eW3nJr";
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_who_moved_my_cheese", bookContainer);

        thumbnail = BitmapFactory.decodeResource(res, R.drawable.the_last_lecture);
        bookTitle = res.getString(R.string.the_last_lecture_title);
        bookDescription = res.getString(R.string.the_last_lecture_desc);
        url = "http://amzn.to/2vRSdJL";
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_the_last_lecture", bookContainer);

        thumbnail = BitmapFactory.decodeResource(res, R.drawable.the_secret);
        bookTitle = res.getString(R.string.the_secret_title);
        bookDescription = res.getString(R.string.the_secret_desc);
        url = "http://amzn.to/2v91aQP";
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_the_secret", bookContainer);

        thumbnail = BitmapFactory.decodeResource(res, R.drawable.how_to_win_friends);
        bookTitle = res.getString(R.string.how_to_win_friends_title);
        bookDescription = res.getString(R.string.how_to_win_friends_desc);
        url = "http://amzn.to/2tpD5E7";
        addBookToView(thumbnail, bookTitle, bookDescription, url, "open_link_how_to_win_friends", bookContainer);


    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {

        Crashlytics.log("BooksActivity onOptionsItemSelected");

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The url and eventName parameters are final because the anonymous listener captures them for
     * use at click time.
     */
    private void addBookToView(Bitmap image, String title, String description, final String url, final String eventName, LinearLayout bookContainer) {
        Crashlytics.log("BooksActivity addToView " + title);
        // One listener is shared by the three views of a row, so tapping any part of the row
        // behaves the same.
        View.OnClickListener booksClicked = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // BooksActivity.this is needed because plain this refers to the anonymous
                    // listener.
                    AppUtils.openUrl(BooksActivity.this, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return;
                }

                // Reached only when openUrl returned normally, so failed opens are not counted.
                analytics.logEvent(eventName, null);
            }
        };

        {
            // Inflated with a null parent, so layout parameters on the row's root element are
            // ignored; addView below gives the row the container's default parameters instead.
            ViewGroup linearLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.books_view, null);
            ImageView mImageViewThumbnail = linearLayout.findViewById(R.id.book_thumbnail);
            TextView mTextViewBookTitle = linearLayout.findViewById(R.id.book_title);
            TextView mTextViewBookDesc = linearLayout.findViewById(R.id.book_desc);
            mImageViewThumbnail.setImageBitmap(image);
            mTextViewBookTitle.setText(title);
            mTextViewBookDesc.setText(description);
            mImageViewThumbnail.setOnClickListener(booksClicked);
            mTextViewBookTitle.setOnClickListener(booksClicked);
            mTextViewBookDesc.setOnClickListener(booksClicked);
            // Index -1 appends the row after all existing children.
            bookContainer.addView(linearLayout, -1);
        }

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.BooksActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.BooksActivity");
        super.onStart();
    }
}
