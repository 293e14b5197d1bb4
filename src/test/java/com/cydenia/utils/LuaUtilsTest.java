/*
 * Sends a runtime event from a background thread and checks two things: nothing reaches the Lua
 * listener until queued work runs, and then it arrives once with its name and fields.
 */
package com.cydenia.utils;

import static org.junit.Assert.assertEquals;

import com.cydenia.buildergame.AppTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class LuaUtilsTest extends AppTest {
  @Test
  public void runtimeEventReachesRuntimeListenersOnTheLuaThread() throws Exception {
    lua("got = {}; Runtime:addEventListener('TestEvent', function(e) got[#got + 1] = e end)");
    Map<String, String> data = new HashMap<>();
    data.put("status", "loaded");
    Thread sender = new Thread(() -> BL_Events.sendRuntimeEvent("TestEvent", data));
    sender.start();
    sender.join();
    // The sender thread has finished, but the event is still queued for the Lua thread.
    assertEquals("0", eval("#got"));
    await("#got == 1");
    assertEquals("TestEvent loaded", eval("got[1].name .. ' ' .. got[1].status"));
  }
}
