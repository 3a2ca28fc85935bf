// Stand-in for the vendor framework's resource class miui.R: the two resources the screens use, pointed at the
// platform's nearest ones.
package miui;

public final class R {
    public static final class drawable {
        public static final int action_button_new_light = android.R.drawable.ic_menu_add;
    }

    public static final class style {
        public static final int Theme_Light_Dialog_Alert = android.R.style.Theme_Material_Light_Dialog_Alert;
    }
}
