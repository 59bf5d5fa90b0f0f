/*
 * Stand-in for com.centit.support.extend.JSRuntimeContext (outside library, not served by any
 * registry): JavaScript through Mozilla Rhino; the script's functions see Java arguments as Java
 * objects.
 */
package com.centit.support.extend;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSRuntimeContext extends AbstractRuntimeContext {

    private Scriptable scope;

    @Override
    public void compileScript(String script) {
        Context cx = Context.enter();
        try {
            scope = cx.initStandardObjects();
            cx.evaluateString(scope, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Override
    public Object callFunc(String funcName, Object... args) {
        Context cx = Context.enter();
        try {
            Object function = scope.get(funcName, scope);
            if (!(function instanceof Function func)) {
                return null;
            }
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i], scope);
            }
            Object result = func.call(cx, scope, scope, jsArgs);
            return result instanceof org.mozilla.javascript.Undefined ? null : toJson(Context.jsToJava(result, Object.class));
        } finally {
            Context.exit();
        }
    }
}
