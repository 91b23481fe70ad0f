/*
 * Plain data holder for one category button: its text, image, category and scan id, plus three
 * flags that start as shown, enabled and requiring a QR scan.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.graphics.drawable.Drawable;

public class ProjectCategoryButton {

    public String ButtonDescription = "";
    public String BelongsToCategory;
    public Drawable ImageDrawable = null;
    public int scan_id;

    public Boolean ShouldShow = true;
    public Boolean IsEnabled = true;
    public Boolean MustQRscan = true;

    public ProjectCategoryButton() {
        this.ShouldShow = true;
        this.IsEnabled = true;
        this.MustQRscan = true;
        this.BelongsToCategory = "";
        this.scan_id = 0;
    }
}
