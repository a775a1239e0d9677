/*
 * Wraps a binary codec, its reference manager and a reusable output buffer in a pooled object;
 * each encode or decode call uses them once and then returns the object to its pool.
 */
package com.wm.driver.data.fs;

import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.SimpleReferenceManager;
import com.wm.util.io.ByteOutputBuffer;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

import java.io.ByteArrayInputStream;

final class PCodec
   extends PooledObject
{
   private SimpleReferenceManager srm;
   private ByteOutputBuffer bob;
   private BinaryCodec bc;
   private ByteStream bis;
   
   PCodec( ObjectPool pool )
   {
      super( pool );
      srm = new SimpleReferenceManager();
      bob = new ByteOutputBuffer();
      bc = new BinaryCodec();
      bis = new ByteStream();      
   }

   public void poolInit()
   {
   }
   
   public void poolReturn()
   {
      // Clearing the reference manager drops references recorded by the last call, so the next
      // borrower starts with an empty table.
      srm.clear();
      super.poolReturn();
   }
   
   public void poolFree()
   {
   }

   public Object decode( byte[] b ) throws Exception
   {
      Object ret = bc.decode( new ByteArrayInputStream( b ), srm );
      poolReturn();
      return ret;
   }

   public byte[] encode( Object o ) throws Exception
   {
      bc.encode( o, bob, srm );
      byte[] ret = bob.toByteArray();
      // The result is copied out before the buffer is reset for the next encode.
      bob.reset();
      poolReturn();
      return ret;
   }
}
