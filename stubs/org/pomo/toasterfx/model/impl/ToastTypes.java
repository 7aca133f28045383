// Stand-in for org.pomo.toasterfx (ToasterFX), which no package registry serves: only the members
// the project calls.
package org.pomo.toasterfx.model.impl;

public enum ToastTypes {
    FAIL, WARN, INFO, SUCCESS
}
