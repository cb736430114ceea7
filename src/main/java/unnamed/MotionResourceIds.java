/*
 * Holds integer identifiers for animator and interpolator resources as static final fields, one
 * per name. Values run consecutively in declaration order, from 2130837504 for the first field to
 * 2130837523 for the last, each one above the field before it.
 */
package unnamed;

/**
 * Identifiers of animator and interpolator resources.
 */
public final class MotionResourceIds {
    /**
     * Fields given a value at declaration are compile-time constants, inlined into code that reads
     * them and usable as switch case labels.
     */
    public static final int design_appbar_state_list_animator = 2130837504;
    /**
     * Left blank here and assigned in the static block below.
     */
    public static final int design_fab_hide_motion_spec;
    public static final int design_fab_show_motion_spec;
    public static final int linear_indeterminate_line1_head_interpolator;
    public static final int linear_indeterminate_line1_tail_interpolator;
    public static final int linear_indeterminate_line2_head_interpolator;
    public static final int linear_indeterminate_line2_tail_interpolator;
    public static final int mtrl_btn_state_list_anim = 2130837511;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837512;
    public static final int mtrl_card_state_list_anim = 2130837513;
    public static final int mtrl_chip_state_list_anim = 2130837514;
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec;
    public static final int mtrl_extended_fab_hide_motion_spec;
    public static final int mtrl_extended_fab_show_motion_spec;
    public static final int mtrl_extended_fab_state_list_animator = 2130837519;
    public static final int mtrl_fab_hide_motion_spec = 2130837520;
    public static final int mtrl_fab_show_motion_spec = 2130837521;
    public static final int mtrl_fab_transformation_sheet_collapse_spec;
    public static final int mtrl_fab_transformation_sheet_expand_spec;

    static {
        // Fields assigned in this block are not constant expressions, so readers fetch them at
        // runtime after class initialization and they cannot serve as case labels; each must be
        // assigned exactly once here or compilation fails.
        design_fab_hide_motion_spec = 2130837505;
        design_fab_show_motion_spec = 2130837506;
        linear_indeterminate_line1_head_interpolator = 2130837507;
        linear_indeterminate_line1_tail_interpolator = 2130837508;
        linear_indeterminate_line2_head_interpolator = 2130837509;
        linear_indeterminate_line2_tail_interpolator = 2130837510;
        mtrl_extended_fab_change_size_collapse_motion_spec = 2130837515;
        mtrl_extended_fab_change_size_expand_motion_spec = 2130837516;
        mtrl_extended_fab_hide_motion_spec = 2130837517;
        mtrl_extended_fab_show_motion_spec = 2130837518;
        mtrl_fab_transformation_sheet_collapse_spec = 2130837522;
        mtrl_fab_transformation_sheet_expand_spec = 2130837523;
    }
}
