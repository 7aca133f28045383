/*
 * An mvvmFX ViewModel whose initialize method does nothing.
 */
package com.gardatra.view.disk;

import de.saxsys.mvvmfx.ViewModel;

public class DiskViewModel implements ViewModel {
	 public void initialize() {
	       
	    }
}
