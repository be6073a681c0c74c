/*
 * Keeps a private map of objects by string key, created empty for each instance.
 */
package com.tibco.tibbr.android.apps.event;

import java.util.HashMap;
import java.util.Map;

final class ParamStore {

    private final Map<String, Object> values = new HashMap<String, Object>();

    
}
