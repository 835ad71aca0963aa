/*
 * Exposes the annotated public methods of a controller subclass to JS by reflection. The
 * constructor scans the runtime class once and maps each lowercased method name to its Method and
 * async flag. isAsync and onJsCall look names up in that map case-insensitively. onJsCall invokes
 * the method, turns its return value into a reply string and converts any thrown failure into an
 * error reply. Synchronous calls therefore get a string and asynchronous ones get null.
 */
package com.caldevio.kada.jsbridge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BaseController implements IControllerInvoker {


    private class MethodDescription {

        public boolean isAsync;
        public Method action;

        public MethodDescription(boolean isAsync, Method action) {
            this.isAsync = isAsync;
            this.action = action;
        }
    }

    private Map<String, MethodDescription> actions;

    public BaseController() {
        //build actions
        buildAction();
    }

    //get all annotations
    private void buildAction() {

        actions = new HashMap<String, MethodDescription>();
        // getClass() gives the runtime subclass even inside the base constructor, and getMethods()
        // includes inherited public methods, so subclass actions are found; overloads or names
        // that differ only in case collapse to one key, and the later one in getMethods order
        // wins.
        Method[] methodList = BaseController.this.getClass().getMethods();

        for (int i = 0; i < methodList.length; i++) {

            Method method = methodList[i];

            if (!method.isAnnotationPresent(ActionAnnotation.class))
                continue;

            String funName = method.getName().toLowerCase();
            MethodDescription md = new MethodDescription(isAsyncAction(method), method);
            actions.put(funName, md);
        }
    }

    //reflect
    private boolean isAsyncAction(Method action) {
        ActionAnnotation anno = action.getAnnotation(ActionAnnotation.class);

        if (anno == null) {
            return false;
        }

        return anno.isAsyn();
    }

    public void destroy() {

    }

    @Override
    public boolean isAsync(String funName) {

        MethodDescription action = actions.get(funName.toLowerCase());
        if (action == null) {
            return false;
        }

        return action.isAsync;
    }

    //在map里面找方法，返回结果
    @Override
    public String onJsCall(String callbackId, String funName, String... args) {

        if (actions == null)
            return "Not found action in controller";

        MethodDescription method = actions.get(funName.toLowerCase());
        if (method == null) {
            return "not found the method " + funName;
        }

        ActionResult result = new ActionResult("");
        try {
            ModelBinder binder = new ModelBinder();
            //异步返回null
            if (method.isAsync) {
                // Async actions take (callbackId, String[]) and answer later through
                // AsyncBridgeManager, so nothing is returned here.
                method.action.invoke(this, callbackId, binder.binder(args));
                return null;
            }

            //同步返回调用方法的返回值
            Object object = method.action.invoke(this, binder.binder(args));
            result = makeResult(object);

            if (result == null)
                result = new ErrorActionResult("error when the " + funName + " invoke");

        } catch (Throwable exp) {
            // The error reply is built only from the stack frames, joined with no separator, and
            // leaves out the exception message.
            String error = "";
            for (StackTraceElement ste : exp.getStackTrace()) {
                error += ste.toString();
            }
            result = new ErrorActionResult("invoke error " + error);
        }

        return result.toString();
    }

    private ActionResult makeResult(Object object) {
        if (object == null)
            return new ActionResult("");

        if (object instanceof String) {
            String message = (String) object;
            return new ActionResult(message);
        } else if (object instanceof ActionResult) {
            ActionResult jsonResult = (ActionResult) object;
            return jsonResult;
        }

        // Any other return type yields null, which onJsCall turns into an ErrorActionResult naming
        // the action.
        return null;
    }
}
