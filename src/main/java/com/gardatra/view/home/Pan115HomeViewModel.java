/*
 * Empty view model bound to the home view; it holds no state.
 */
package com.gardatra.view.home;

import de.saxsys.mvvmfx.ViewModel;

public class Pan115HomeViewModel implements ViewModel {


    public void initialize(){

    }
}
