/*
 * Builds in code a tappable tile backed by a ProjectCategoryButton model. The tile is a vertical
 * LinearLayout with an ImageButton above a TextView. Every constructor stores the context, fills
 * or adopts the model and then calls CreateButtonView, which reads the model's drawable,
 * description and scan_id once. Changing the model later does not update the views unless setAll
 * or setOnClickListener is called again. Callers add _linear_layout_container to their own layout.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.R;

public class CustomUserButton  {

    /**
     * Its fields are read when the views are built, so they must be set before CreateButtonView
     * runs.
     */
    public ProjectCategoryButton pcatb;

    private Context _context;
    /**
     * The linearlayout to be displayed on screen.
     */
    public LinearLayout _linear_layout_container ;

    /**
     * The TextView to be displayed on screen.
     */

    public TextView _txt_view_ ;

    /**
     * The ImageButton to be displayed on screen.
     */
    public ImageButton _imgbtn_ ;

    public View.OnClickListener clickListener;

    /**
     * Given in scaled pixels, because setTextSize(float) uses SP units.
     */
    public static final float DEFAULT_TEXT_SIZE = 12.0f;

    /**
     * Sets only the description. The drawable and flags keep the model's defaults.
     */
    public CustomUserButton(Context c, String strBtnDesc) {
        // --- Assigned
        _context = c;
        pcatb = new ProjectCategoryButton();
        pcatb.ButtonDescription = strBtnDesc;
        CreateButtonView();
    }

    /**
     * Keeps the caller's model object itself, so the caller and this button share its state.
     */
    public CustomUserButton(Context c, ProjectCategoryButton xpcat) {
        // --- Assigned
        _context = c;
        pcatb = xpcat;

        CreateButtonView();
    }

    /**
     * Uses the btn_reg_vehicle drawable with no description set.
     */
    public CustomUserButton(Context c) {
        // --- Assigned
        _context = c;
        pcatb = new ProjectCategoryButton();
        pcatb.ImageDrawable = _context.getResources().getDrawable(R.drawable.btn_reg_vehicle);

        CreateButtonView();
    }

    /**
     * Copies each argument into a new model. id becomes scan_id, which decides the click listener.
     */
    public CustomUserButton(Context c, String btnDescription , Drawable ImgDrawable, Boolean mustQRscan, Boolean IsEnabled, Boolean ShouldShow, int id) {

        // --- Assigned
        _context = c;
        pcatb = new ProjectCategoryButton();

        pcatb.ButtonDescription = btnDescription;
        pcatb.ImageDrawable = ImgDrawable;
        pcatb.MustQRscan = mustQRscan ;
        pcatb.IsEnabled = IsEnabled ;
        pcatb.ShouldShow = ShouldShow;
        pcatb.scan_id = id;

        CreateButtonView();
    }

    public void setAll()
    {
        // Only the container is changed. Call this after construction to apply the model's enabled
        // and visibility flags.
        _linear_layout_container.setEnabled(pcatb.IsEnabled);
        _linear_layout_container.setVisibility(pcatb.ShouldShow ? View.VISIBLE : View.GONE);
    }


    /**
     * Fill the inital variables and states of our view.
     */
    private void CreateButtonView() {
        // --- 1. Create the LinearLayout.
        _linear_layout_container = new LinearLayout(_context);
        ViewGroup.LayoutParams linear_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        _linear_layout_container.setLayoutParams(linear_layout_params);
        _linear_layout_container.setGravity(Gravity.CENTER_HORIZONTAL);
        _linear_layout_container.setHorizontalGravity(Gravity.CENTER);
        _linear_layout_container.setVerticalGravity(Gravity.CENTER);
        _linear_layout_container.setOrientation(LinearLayout.VERTICAL);


        // --- 2. Create the ImageButton that goes into this View at top.
        _imgbtn_ = new ImageButton(_context);
        // The listener field is still null here; setOnClickListener() below hands the built image
        // button its listener.
        _imgbtn_.setImageDrawable(pcatb.ImageDrawable );

        _imgbtn_.setOnClickListener(clickListener);

        ViewGroup.LayoutParams imgbutton_lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        _imgbtn_.setLayoutParams(imgbutton_lparams);
        // Must come after _imgbtn_ is created, because setOnClickListener dereferences it.
        setOnClickListener();
        _linear_layout_container.addView(_imgbtn_);

        // --- 3. Create the TextView for User details.
        _txt_view_ = new TextView(_context);
        _txt_view_.setText(pcatb.ButtonDescription);
        ViewGroup.LayoutParams tv_lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        _txt_view_.setLayoutParams(tv_lparams);

        _txt_view_.setGravity(Gravity.CENTER_HORIZONTAL);
        // Four fixed lines and at most five ems of width make each tile the same height, and
        // longer descriptions wrap.
        _txt_view_.setLines(4);
        _txt_view_.setMaxEms(5);
        _txt_view_.setTextSize(DEFAULT_TEXT_SIZE);
        _txt_view_.setAllCaps(false);
        // This runs after setTextSize, so if the style defines a text size, that size replaces
        // DEFAULT_TEXT_SIZE.
        _txt_view_.setTextAppearance(_context, R.style.TextAppearance_AppCompat_Small);
        _linear_layout_container.addView(_txt_view_);
    }

    /**
     * Can be called again after pcatb.scan_id changes, to pick a new listener.
     */
    public void setOnClickListener()
    {
        // Assigns the field and gives the built image button the same listener.
        clickListener = getOnClickListener(pcatb.scan_id);
        _imgbtn_.setOnClickListener(clickListener);

    }



    private View.OnClickListener getOnClickListener(int scan_id)
    {
        // The switch has only a default branch, so every scan_id gets a newly created listener on
        // each call.
        switch(scan_id)
        {
            default:
            {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                };
            }

        }
    }
}
