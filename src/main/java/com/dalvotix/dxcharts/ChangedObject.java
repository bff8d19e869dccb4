/*
 * Keeps a list of property change listeners with no duplicates and passes each change to them in
 * the order they were added, unless updates are disabled.
 */
package com.dalvotix.dxcharts;

import java.util.ArrayList;

class ChangedObject {
	private ArrayList<NotifyPropertyChanged> listeners = new ArrayList<NotifyPropertyChanged>();
	private boolean isUpdatesEnabled = true;

	void addListener(NotifyPropertyChanged listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	void removeListener(NotifyPropertyChanged listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	void notifyListeners(Object sender, PropertyChangedArgs e) {
		if (isUpdatesEnabled) {
			for (NotifyPropertyChanged listener : listeners) {
				listener.onPropertyChanged(sender, e);
			}
		}
	}
	
	void notifyListeners(Object sender, Enum<?> property) {
		notifyListeners(sender, new PropertyChangedArgs(property));
	}

	/**
	 * Notifications sent while updates are disabled are dropped rather than queued, so enabling
	 * updates again does not replay them.
	 */
	void setUpdatesEnabled(boolean value) {
		isUpdatesEnabled = value;
	}
}
