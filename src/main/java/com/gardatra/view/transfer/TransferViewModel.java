/*
 * View model for the transfer screen; its initialize does nothing.
 */
package com.gardatra.view.transfer;

import de.saxsys.mvvmfx.ViewModel;

public class TransferViewModel implements ViewModel {

    public void initialize() {

    }

}
