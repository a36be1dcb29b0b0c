// Stand-in for the form/render engine: a value map handed to the page.
package com.dorrobex.engine.ui.data;

import java.util.LinkedHashMap;

public class DataMap extends LinkedHashMap<String, Object> {
}
