/*
 * Observable base whose single call marks the object changed and then notifies, since
 * notifyObservers does nothing unless setChanged came first.
 */
package com.zalrebex.project.core.utils;

import java.util.Observable;

public abstract class ZangiObservableObject extends Observable {
    protected void setChangedAndNotifyObservers(Object param) {
        super.setChanged();
        super.notifyObservers(param);
    }
}
