/*
 * Checks that Api.copy accepts input of exactly its limit and throws once the input passes it by
 * one byte.
 */
package com.brimelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ApiTest {
  @Test public void copyTakesUpToTheLimitAndFailsPastIt() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 40,000 bytes against a limit of 40,000 must all come through.
    Api.copy(new ByteArrayInputStream(new byte[40_000]), out, 40_000);
    assertEquals(40_000, out.size());
    assertThrows(IOException.class, () -> Api.copy(
        new ByteArrayInputStream(new byte[40_001]), new ByteArrayOutputStream(), 40_000));
  }
}
