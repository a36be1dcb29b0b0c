// Stand-in for the form/render engine: an element's data-* attributes.
package com.dorrobex.engine.model;

import java.util.LinkedHashMap;

public class Dataset extends LinkedHashMap<String, String> {
}
