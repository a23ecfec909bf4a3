package com.briderix.akerswellness;

/*
 * Interface that holds definition for abstract methods used for Activities
 */
public interface IAkersActivity {
	void initializeComponents();
	void initializeNavigation();
	/**
	 * Layout resource the activity is built on; the fragments here are placed into its
	 * CenterContentView container.
	 */
	int getLayoutResource();
}
