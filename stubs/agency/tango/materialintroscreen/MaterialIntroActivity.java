// Stand-in for the material-intro-screen library's intro activity (not served by any registry):
// shows the slides one at a time with a next button, calls onFinish() after the last one, then
// finishes.
// Like the library's pager, it keeps every slide in the fragment manager (the shown one attached,
// the others detached), so a recreated activity gets its slides and position back.
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {
    /** Fixed, so that a recreated activity finds the container of its restored slide. */
    private static final int CONTAINER_ID = 0x00fe0001;
    private final List<SlideFragment> slides = new ArrayList<>();
    private FrameLayout container;
    private Button next;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        root.addView(next, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        if (savedInstanceState != null) {
            for (Fragment f; (f = getSupportFragmentManager().findFragmentByTag("slide" + slides.size())) != null; ) {
                if (!f.isDetached()) {
                    position = slides.size();
                }
                slides.add((SlideFragment) f);
            }
        }
    }

    /** Shows the current slide's colours: a restored slide has them back once its view is made, in super.onStart(). */
    @Override
    protected void onStart() {
        super.onStart();
        colour();
    }

    /** Adds a slide; the first one shows at once. */
    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        FragmentTransaction add = getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, slide, "slide" + (slides.size() - 1));
        (slides.size() == 1 ? add : add.detach(slide)).commit();
    }

    /** Called after the last slide, before the activity finishes. */
    public void onFinish() {
    }

    private void show(int index) {
        // At once, so that a restored slide has made its view, and has its colours back, for colour().
        getSupportFragmentManager().beginTransaction().detach(slides.get(position)).attach(slides.get(index)).commitNow();
        position = index;
        colour();
    }

    private void colour() {
        SlideFragment slide = slides.get(position);
        container.setBackgroundColor(getResources().getColor(slide.backgroundColor()));
        next.setTextColor(getResources().getColor(slide.buttonsColor()));
    }

    /**
     * Unlike the library's pager, slides change only through this button, with no swiping and no
     * back button; a slide whose canMoveFurther() is false just stays shown.
     */
    private void next() {
        if (position + 1 < slides.size()) {
            if (slides.get(position).canMoveFurther()) {
                show(position + 1);
            }
            return;
        }
        onFinish();
        finish();
    }
}
