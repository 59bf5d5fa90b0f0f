/*
 * Stand-in for com.centit.support.extend.PythonRuntimeContext (outside library, not served by any
 * registry): Python through Jython; the script's functions see Java arguments as Java objects.
 * Jython's site module is not imported (its Lib folder is not on the disk of a packed program).
 */
package com.centit.support.extend;

import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class PythonRuntimeContext extends AbstractRuntimeContext {

    static {
        Properties properties = new Properties();
        properties.put("python.import.site", "false");
        PythonInterpreter.initialize(System.getProperties(), properties, new String[0]);
    }

    private final PythonInterpreter interpreter = new PythonInterpreter();

    @Override
    public void compileScript(String script) {
        interpreter.exec(script);
    }

    @Override
    public Object callFunc(String funcName, Object... args) {
        PyObject function = interpreter.get(funcName);
        if (function == null) {
            return null;
        }
        PyObject[] pyArgs = new PyObject[args.length];
        for (int i = 0; i < args.length; i++) {
            pyArgs[i] = Py.java2py(args[i]);
        }
        PyObject result = function.__call__(pyArgs);
        return result == Py.None ? null : toJson(result.__tojava__(Object.class));
    }
}
