/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.util;

import java.util.Base64;

public class BASE64Decoder {
  public byte[] decodeBuffer(String line){
    return Base64.getMimeDecoder().decode(line);
  }
}
