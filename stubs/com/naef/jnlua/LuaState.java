// Stand-in for JNLua (the engine's Lua binding, not served): a Lua state with JNLua's stack API,
// handing the Lua work on to LuaJ. Each Java function called from Lua sees a stack of its own.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class LuaState {
  public static final int REGISTRYINDEX = -10000;
  public static final int MULTRET = -1;

  private final Globals globals = JsePlatform.standardGlobals();
  private final LuaTable registry = new LuaTable();
  private final Deque<ArrayList<LuaValue>> frames = new ArrayDeque<>();
  private int nextRef = 1;

  public LuaState() {
    frames.push(new ArrayList<>());
  }

  private ArrayList<LuaValue> stack() {
    return frames.peek();
  }

  private LuaValue get(int index) {
    if (index == REGISTRYINDEX) {
      return registry;
    }
    int i = index > 0 ? index - 1 : stack().size() + index;
    return index != 0 && i >= 0 && i < stack().size() ? stack().get(i) : null;
  }

  private void push(LuaValue value) {
    stack().add(value);
  }

  private LuaValue popValue() {
    return stack().remove(stack().size() - 1);
  }

  /** Runs a Java function with its own stack holding the arguments. */
  private class LuaFunctionAdapter extends VarArgFunction {
    private final JavaFunction function;

    LuaFunctionAdapter(JavaFunction function) {
      this.function = function;
    }

    @Override
    public Varargs invoke(Varargs args) {
      ArrayList<LuaValue> frame = new ArrayList<>();
      for (int i = 1; i <= args.narg(); i++) {
        frame.add(args.arg(i));
      }
      frames.push(frame);
      try {
        int n = function.invoke(LuaState.this);
        return LuaValue.varargsOf(frame.subList(frame.size() - n, frame.size()).toArray(new LuaValue[0]));
      } catch (LuaError e) {
        throw e;
      } catch (RuntimeException e) {
        throw new LuaError(e);
      } finally {
        frames.pop();
      }
    }
  }

  private LuaError argError(int index, String message) {
    return new LuaError("bad argument #" + index + " (" + message + ")");
  }

  private LuaError typeError(int index, LuaType expected) {
    LuaType actual = type(index);
    return argError(index, expected.displayText() + " expected, got "
        + (actual == null ? "no value" : actual.displayText()));
  }

  private boolean isNoneOrNil(int index) {
    LuaValue value = get(index);
    return value == null || value.isnil();
  }

  // Loading and calling

  public void load(String chunk, String chunkName) {
    push(globals.load(chunk, chunkName));
  }

  public void call(int argCount, int returnCount) {
    LuaValue[] args = new LuaValue[argCount];
    for (int i = argCount - 1; i >= 0; i--) {
      args[i] = popValue();
    }
    Varargs results = popValue().invoke(args);
    int n = returnCount == MULTRET ? results.narg() : returnCount;
    for (int i = 1; i <= n; i++) {
      push(results.arg(i));
    }
  }

  public void register(String moduleName, NamedJavaFunction[] functions) {
    LuaValue loaded = globals.get("package").get("loaded");
    LuaValue module = moduleName.equals("_G") ? globals : loaded.get(moduleName);
    if (!module.istable()) {
      module = new LuaTable();
      loaded.set(moduleName, module);
    }
    for (NamedJavaFunction function : functions) {
      module.set(function.getName(), new LuaFunctionAdapter(function));
    }
    push(module);
  }

  // Stack

  public int getTop() {
    return stack().size();
  }

  public void pop(int count) {
    for (int i = 0; i < count; i++) {
      popValue();
    }
  }

  public void pushValue(int index) {
    push(get(index));
  }

  public void pushNil() {
    push(LuaValue.NIL);
  }

  public void pushBoolean(boolean b) {
    push(LuaValue.valueOf(b));
  }

  public void pushNumber(double n) {
    push(LuaValue.valueOf(n));
  }

  public void pushString(String s) {
    push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
  }

  public void pushJavaFunction(JavaFunction function) {
    push(new LuaFunctionAdapter(function));
  }

  // Types and values

  public LuaType type(int index) {
    LuaValue value = get(index);
    return value == null ? null : LuaType.values()[value.type()];
  }

  public boolean isNil(int index) {
    LuaValue value = get(index);
    return value != null && value.isnil();
  }

  public boolean isBoolean(int index) {
    LuaValue value = get(index);
    return value != null && value.isboolean();
  }

  public boolean isNumber(int index) {
    LuaValue value = get(index);
    return value != null && value.isnumber();
  }

  public boolean toBoolean(int index) {
    LuaValue value = get(index);
    return value != null && value.toboolean();
  }

  public int toInteger(int index) {
    LuaValue value = get(index);
    return value == null || value.tonumber().isnil() ? 0 : value.tonumber().toint();
  }

  public double toNumber(int index) {
    LuaValue value = get(index);
    return value == null || value.tonumber().isnil() ? 0 : value.tonumber().todouble();
  }

  public String toString(int index) {
    LuaValue value = get(index);
    return value != null && value.isstring() ? value.tojstring() : null;
  }

  // Arguments

  public void checkType(int index, LuaType type) {
    if (type(index) != type) {
      throw typeError(index, type);
    }
  }

  public boolean checkBoolean(int index) {
    checkType(index, LuaType.BOOLEAN);
    return toBoolean(index);
  }

  public boolean checkBoolean(int index, boolean d) {
    return isNoneOrNil(index) ? d : checkBoolean(index);
  }

  public double checkNumber(int index) {
    if (!isNumber(index)) {
      throw typeError(index, LuaType.NUMBER);
    }
    return toNumber(index);
  }

  public int checkInteger(int index) {
    checkNumber(index);
    return toInteger(index);
  }

  public int checkInteger(int index, int d) {
    return isNoneOrNil(index) ? d : checkInteger(index);
  }

  public String checkString(int index) {
    String s = toString(index);
    if (s == null) {
      throw typeError(index, LuaType.STRING);
    }
    return s;
  }

  public String checkString(int index, String d) {
    return isNoneOrNil(index) ? d : checkString(index);
  }

  // Tables

  public void newTable() {
    push(new LuaTable());
  }

  public void newTable(int arrayCount, int recordCount) {
    push(new LuaTable(arrayCount, recordCount));
  }

  public void getField(int index, String key) {
    push(get(index).get(key));
  }

  public void setField(int index, String key) {
    LuaValue table = get(index);
    table.set(key, popValue());
  }

  public void getGlobal(String name) {
    push(globals.get(name));
  }

  public void setGlobal(String name) {
    globals.set(name, popValue());
  }

  /** Sets t[k] = v without metamethods, t at index, v on the top and k below it; pops both. */
  public void rawSet(int index) {
    LuaValue table = get(index);
    LuaValue value = popValue();
    table.rawset(popValue(), value);
  }

  public void rawGet(int index, int key) {
    push(get(index).rawget(key));
  }

  /** Pops a key and pushes the next key and value of the table at index; false at the end. */
  public boolean next(int index) {
    LuaValue table = get(index);
    Varargs entry = table.next(popValue());
    if (entry.arg1().isnil()) {
      return false;
    }
    push(entry.arg1());
    push(entry.arg(2));
    return true;
  }

  public int ref(int index) {
    LuaValue value = popValue();
    if (value.isnil()) {
      return -1;
    }
    // Ref numbers come from one counter shared by every table and are never handed out again,
    // unlike Lua's luaL_ref, which numbers refs per table and reuses numbers freed by unref.
    int ref = nextRef++;
    get(index).rawset(ref, value);
    return ref;
  }

  public void unref(int index, int ref) {
    get(index).rawset(ref, LuaValue.NIL);
  }
}
