/*
 * A serializable pair of strings, sign and script, that fastjson maps to and from JSON keys of the
 * same names.
 */
package com.prirebex.auto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ScriptModel implements Serializable {
    @JSONField(name = "sign")
    public String sign ;

    @JSONField(name = "script")
    public String script ;
}
