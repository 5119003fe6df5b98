// Stand-in for the material-intro-screen library (not served by any registry): one slide.
package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;

public class SlideFragment extends Fragment {
    public boolean canMoveFurther() {
        return true;
    }

    /** Colour resource of the slide's background. */
    public int backgroundColor() {
        return android.R.color.black;
    }

    /** Colour resource of the buttons. */
    public int buttonsColor() {
        return android.R.color.white;
    }
}
