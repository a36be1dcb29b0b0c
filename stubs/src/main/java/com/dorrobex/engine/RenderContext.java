// Stand-in for the form/render engine's per-element render context (no member is called on it).
package com.dorrobex.engine;

public class RenderContext {
}
