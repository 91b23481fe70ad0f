/*
 * Plain holder pairing a category title with its list of category buttons.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import java.util.ArrayList;

public class ButtonCategory {

    public String CategoryTitle = "";

    public ArrayList<ProjectCategoryButton> buttons= new ArrayList<ProjectCategoryButton>();

}
