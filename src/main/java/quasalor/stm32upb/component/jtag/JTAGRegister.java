/*
 * Holds a JTAG register as one byte array: a four-byte header followed by the register bits. The
 * header stores the bit length as a little-endian 16-bit value, then a flag byte, then a zero
 * byte. The bits are packed from bit 0 upward, lowest bit of each byte first. The factories and
 * value constructors write this header, so getRawData can pass the whole array on unchanged. Bit
 * access, shifts, split and append all index content from byte 4, and split and append rewrite the
 * header length to match the length field.
 */
package quasalor.stm32upb.component.jtag;

public class JTAGRegister
implements Cloneable
{
   
   public static final int REGFLAG_INSTRUCTIONREG = 1;   // The register leads to an instruction change
   public static final int REGFLAG_INSERTHEAD = 2;       // The register should be added before the first register in the chain
   public static final int REGFLAG_INSERTTAIL = 4;       // The register should be added before the last register in the chain
   public static final int REGFLAG_GOTOENDSTATE = 8;      // The register leads to a state handoff
   /**
    * 14 sets the same bits as REGFLAG_INSERTHEAD, REGFLAG_INSERTTAIL and REGFLAG_GOTOENDSTATE
    * together, so a mask test against it needs all three bits.
    */
   public static final int REGFLAG_COMPLETESHIFT = 14;    // Shift the data completely and enter the EXIT1-DR state, valid only with REGFLAG_INSERTTAIL
   public static final int REGFLAG_DELAYED       = 16;    // Shift the data in after three clocks in the SHIFT-DR state, shifted data is read earlier
   public static final int REGFLAG_SPLIT         = 32;    // Split the register before setting the values
   public static final int REGFLAG_LITTLEENDIAN  = 128;   // Set the register in little endian format

   /**
    * Produces bitcount characters, most significant first, by testing the top bit and shifting
    * left; value 5 with bitcount 4 gives 0101. Bits of value above bitcount are ignored.
    */
   public static String convertIntToBin(int value,int bitcount)
   {
      String bin = "";
      for (int i=0;i<bitcount;i++)
      {
         if ((value & (1<<(bitcount-1)))!=0)
            bin += "1";
         else
            bin += "0";
         value <<= 1;
      }
      return bin;
   }
   
   /**
    * Reads the string from its last character, feeding each bit in at bit 7 and shifting down, so
    * after eight characters the last one sits in bit 0; 00000101 yields 05. Each full group of
    * eight is prepended as two hex digits, and a leading remainder shorter than eight characters
    * produces no output.
    */
   public static String convertBinToHex(String bin)
   {
      String hex = "";
      int tmp = 0;
      for (int i=0;i<bin.length();i++)
      {
         tmp >>=1;
         if (bin.charAt(bin.length()-1-i)=='1') tmp |= 0x80;
         if ((i&7)==7)
         {
            hex = String.format("%02X",tmp)+hex;
            tmp = 0;
         }
      }
      return hex;
   }
   
   public static JTAGRegister createDummy(int len,byte dummy)
   {
      JTAGRegister ret = new JTAGRegister();
      // One content byte per started group of eight bits: len 10 gives 4+2 bytes. Only the low 16
      // bits of len fit the header.
      byte[] data = new byte[4+(len+7)/8];
      data[0] = (byte)(len&0xFF);
      data[1] = (byte)((len&0xFF00)>>8);
      data[2] = 0;
      data[3] = 0;
      for (int i=4;i<data.length;i++)
         data[i] = dummy;
      ret.length = len;
      ret.data = data;
      return ret;
   }
   
   public static JTAGRegister createFromInt(int data)
   {
      JTAGRegister ret = new JTAGRegister();
      ret.data = new byte[8];
      ret.length = 32;
      ret.data[0] = (byte)(ret.length&0xFF);
      ret.data[1] = (byte)((ret.length&0xFF00)>>8);
      ret.data[2] = 0;
      ret.data[3] = 0;
      // Byte 4 holds the lowest eight bits of data, so register bit i equals bit i of the integer.
      for (int i=0;i<4;i++)
         ret.data[4+i] = (byte)(data>>>(i*8));
      return ret;
   }
   
   public static JTAGRegister createFromByteArray(byte[] data,int byteCnt)
   {
      JTAGRegister ret = new JTAGRegister();
      ret.data = new byte[4+byteCnt];
      ret.length = byteCnt*8;
      ret.data[0] = (byte)(ret.length&0xFF);
      ret.data[1] = (byte)((ret.length&0xFF00)>>8);
      ret.data[2] = 0;
      ret.data[3] = 0;
      // When the source is shorter than byteCnt, nothing is copied and the content stays zero.
      if (data.length >= byteCnt)
         System.arraycopy(data,0,ret.data,4,byteCnt);
      return ret;
   }
   
   
   // Attributes
   private int length;
   /**
    * Header plus content; split and append rewrite the header length bytes whenever they change
    * length.
    */
   private byte[] data;
   
   // Construction
   private JTAGRegister()
   {
   }
   
   public JTAGRegister(int length,String value)
   {
      this.length = length;
      // Rounds up to whole content bytes, e.g. length 13 gives 4+1+1 bytes.
      if ((length&7)==0)
         this.data = new byte[4+(length>>3)];
      else
         this.data = new byte[4+(length>>3)+1];
      this.data[0] = (byte)(length&0xFF);
      this.data[1] = (byte)((length&0xFF00)>>8);
      this.data[2] = 0;
      this.data[3] = 0;
      setBigEndianValue(value);
   }
   
   public JTAGRegister(int length,int flags,String value)
   {
      this.length = length;
      if ((length&7)==0)
         this.data = new byte[4+(length>>3)];
      else
         this.data = new byte[4+(length>>3)+1];
      this.data[0] = (byte)(length&0xFF);
      this.data[1] = (byte)((length&0xFF00)>>8);
      this.data[2] = (byte)flags;
      this.data[3] = 0;
      // The flag byte also decides how setValue later interprets strings.
      if ((flags&REGFLAG_LITTLEENDIAN)==REGFLAG_LITTLEENDIAN)
         setLittleEndianValue(value);
      else
         setBigEndianValue(value);      
   }
   
   public JTAGRegister(byte [] data)
   {
      this.data = data.clone();
      // The length comes from the header bytes; cloning keeps the caller's array from being
      // shared.
      this.length = (data[0]&0xFF)|((data[1]&0xFF)<<8);
   }
   
   public JTAGRegister(byte [] data,int offset)
   {
      // Inputs shorter than five bytes give an empty register with a zero header and length 0;
      // otherwise everything from offset onward is copied and must start with a header.
      if (data.length<5)
         this.data = new byte[4];
      else
      {
         this.data = new byte[data.length-offset];
         System.arraycopy(data,offset,this.data,0,data.length-offset);
         this.length = (this.data[0]&0xFF)|((this.data[1]&0xFF)<<8);
      }
   }
   
   
   @Override
   public JTAGRegister clone()
   {
      // The byte-array constructor clones the array, so the copy is independent of this register.
      return new JTAGRegister(this.data);
   }
   
   public byte[] getRawData()
   {
      // Returns the live array, header included; writes through it change this register.
      return data;
   }
   
   public int getLength()
   {
      return length;
   }
   
   public int getFlags()
   {
      // Masking keeps REGFLAG_LITTLEENDIAN (128) positive instead of the sign-extended byte value.
      return data[2]&0xFF;
   }
   
   public void clearFlag(int flag)
   {
      // XOR with 0xFF inverts the flag mask so only the given bits are cleared.
      data[2] &= (byte)(0xFF^flag);
   }

   public void setFlag(int flag)
   {
      data[2] |= (byte)flag;
   }
   
   public byte getBit(int index)
   {
      // Bit index sits in content byte index/8 at position index%8; index 11 reads bit 3 of
      // data[5]. Indexes at or beyond length read as 0, and setBit and clearBit ignore them.
      if (index<length)
         return (byte)((((data[4+(index>>3)])&0xFF)>>(index&7))&1);
      return 0;      
   }

   public void setBit(int index)
   {
      if (index<length)
         data[4+(index>>3)] |= (byte)(1<<(index&7));
   }
   
   public void clearBit(int index)
   {
      if (index<length)
         data[4+(index>>3)] &= (byte)(0xFF^(1<<(index&7)));
   }
   
   /**
    * Moves bits toward bit 0 across the whole content, first by whole bytes, then by the remaining
    * bits; zeros enter at the top. A negative count shifts left instead. For count 10, bytes move
    * down by one, then each byte shifts by 2 and takes the low 2 bits of the next byte into its
    * top.
    */
   public void shiftRight(int count)
   {
      if (count<0)
      {
         shiftLeft(count*-1);
         return;
      }
      
      if (count==0) return;
      
      int byteShift = (count/8);
      for (int i=4;((byteShift>0)&&(i<data.length));i++)
      {
         if (i+byteShift>=data.length)
            data[i] = 0;
         else
            data[i] = data[i+byteShift];
      }
      count %= 8;
      int leftShifts = 8-count;
      for (int i=4;i<data.length;i++)
      {
         data[i] = (byte)((data[i]&0xFF)>>count);
         // When the remainder is 0, leftShifts is 8 and the carry lands above bit 7, so the byte
         // narrowing of the compound assignment drops it.
         if (i<data.length-1)
            data[i] |= ((data[i+1]&0xFF)<<leftShifts);
      }
   }
   
   /**
    * Mirror of shiftRight toward higher bits: zeros enter at bit 0, and bits pushed past the last
    * content byte are lost. Bits can move into the unused top of the last byte beyond length.
    */
   public void shiftLeft(int count)
   {
      if (count<0)
      {
         shiftRight(count*-1);
         return;
      }
      
      if (count==0) return;
      
      int byteShift = (count/8);
      for (int i=data.length-1;((byteShift>0)&&(i>=4));i--)
      {
         if (i-byteShift<4)
            data[i] = 0;
         else
            data[i] = data[i-byteShift];
      }
      count %= 8;
      int rightShifts = 8-count;
      for (int i=data.length-1;i>=4;i--)
      {
         data[i] = (byte)((data[i]&0xFF)<<count);
         if (i>4)
            data[i] |= ((data[i-1]&0xFF)>>rightShifts);
      }
   }
   
   /**
    * Reverses bit order inside each content byte separately (0x01 becomes 0x80), not across the
    * whole register.
    */
   public void swapBits()
   {
      for (int i=4;i<data.length;i++)
      {
         data[i] = swapBits(data[i]);
      }
   }
   
   private byte swapBits(byte input)
   {
      int ret = 0;
      int temp = input&0xFF;
      for (int i=7;i>=0;i--)
      {
         ret += ((temp&1)<<i);
         temp >>>= 1;
      }
      return (byte)ret;
   }
   
   /**
    * Chooses the parser from the stored flag byte, so the format set at construction or by setFlag
    * applies.
    */
   public void setValue(String value)
   {
      if ((data[2]&REGFLAG_LITTLEENDIAN)==REGFLAG_LITTLEENDIAN)
         setLittleEndianValue(value);
      else
         setBigEndianValue(value);
   }
   
   /**
    * Removes the lowest index bits into a new register with the same flags, and leaves the rest
    * here shifted down to bit 0 with length reduced. For length 12 and index 5, the result holds
    * bits 0 to 4 and this register keeps 7 bits. Index 0 returns this same object, and the content
    * array here keeps its old size.
    */
   public JTAGRegister split(int index)
   {
      if (index==0) return this;
      JTAGRegister ret = new JTAGRegister();
      ret.length = index;
      int bytes = (index+7)/8;
      ret.data = new byte[bytes+4];
      // Copies the header and the lowest content bytes; the top byte of the result may still carry
      // bits above index.
      System.arraycopy(data,0,ret.data,0,ret.data.length);
      ret.data[0] = (byte)(index&0xFF);
      ret.data[1] = (byte)((index&0xFF00)>>8);
      ret.data[2] = data[2];
      ret.data[3] = data[3];
      length -= index;
      data[0] = (byte)(length&0xFF);
      data[1] = (byte)((length&0xFF00)>>8);
      shiftRight(index);
      return ret;
   }
   
   /**
    * Places reg's bits above this register's bits. reg itself is shifted in place, so its content
    * changes after the call.
    */
   public void append(JTAGRegister reg)
   {
      if (reg.length==0) return;
      int bytes = 4+((length+reg.length+7)/8);
      byte[] newData = new byte[bytes];
      int oldBytes = (length+7)/8;
      System.arraycopy(data,4,newData,4,oldBytes);
      // bits is the free space in the current last byte. With length 5 and a reg of 6 bits, bits
      // is 3: bits 5 to 7 of that byte take reg bits 0 to 2, reg is shifted down by 3, and one
      // more byte is copied, giving length 11.
      int bits = 8-(length%8);
      if (bits<8)
      {
         // Clear the last byte
         newData[4+oldBytes-1] &= ~(0xFF<<(8-bits));
         // Insert values
         newData[4+oldBytes-1] |= ((reg.data[4]&0xFF)<<(8-bits));
         // Shift appended register
         reg.shiftRight(bits);
      }
      else bits = 0;
      // When length is a whole number of bytes, bits is 0 and reg's content is copied unshifted.
      System.arraycopy(reg.data,4,newData,oldBytes+4,(reg.length-bits+7)/8);
      length += reg.length;
      newData[0] = (byte)(length&0xFF);
      newData[1] = (byte)((length&0xFF00)>>8);
      newData[2] = data[2];
      newData[3] = data[3];
      data = newData;
   }
   
   /**
    * Parses hex with the last character as the lowest nibble; characters that are not hex digits
    * count as 0. A nibble crossing length is masked: for length 6 and FF, the second nibble keeps
    * 2 bits, giving 0x3F. Parsing stops once length bits are filled, so extra leading characters
    * are ignored. Only an empty string clears the content; bytes past a short string's last nibble
    * keep their prior values.
    */
   private void setBigEndianValue(String value)
   {
      if (value.length()==0)
      {
         for (int c=4;c<data.length;c++)
            data[c] = (byte)0;
      }
      int i=0;
      for (int c=value.length()-1;c>=0;c--)
      {
         int tmp = value.getBytes()[c];
         if ((('0'<=tmp)&&(tmp<='9'))) tmp -= '0';
         else if ((('A'<=tmp)&&(tmp<='F'))) tmp = 10+(tmp-'A');
         else if ((('a'<=tmp)&&(tmp<='f'))) tmp = 10+(tmp-'a');
         else tmp = 0;
         if ((length-((i+1)<<2))<0)
            tmp &= (0xF>>(((i+1)<<2)-length));
         // Even nibbles assign the whole byte, clearing its upper half, and odd nibbles OR into
         // the upper half.
         if ((i&1)==0)
            this.data[4+(i++>>1)] = (byte)tmp;
         else
            this.data[4+(i++>>1)] |= (byte)(tmp<<4);
         if ((length-(i<<2))<=0) return;
      }
   }

   /**
    * Reads characters left to right into ascending nibbles and reverses each nibble's four bits,
    * so the string is read as a bit stream starting at bit 0. With length 8, the string 10 gives
    * 0x08 here, while the big-endian parser gives 0x10.
    */
   private void setLittleEndianValue(String value)
   {
      if (value.length()==0)
      {
         for (int c=4;c<data.length;c++)
            data[c] = (byte)0;
      }
      int i=0;
      for (int c=0;c<value.length();c++)
      {
         int tmp = value.getBytes()[c];
         if ((('0'<=tmp)&&(tmp<='9'))) tmp -= '0';
         else if ((('A'<=tmp)&&(tmp<='F'))) tmp = 10+(tmp-'A');
         else if ((('a'<=tmp)&&(tmp<='f'))) tmp = 10+(tmp-'a');
         else tmp = 0;
         // Endianness switch
         tmp = ((tmp&8)>>3)|((tmp&4)>>1)|((tmp&2)<<1)|((tmp&1)<<3);
         if ((length-((i+1)<<2))<0)
            tmp &= (0xF>>(((i+1)<<2)-length));
         if ((i&1)==0)
            this.data[4+(i++>>1)] = (byte)tmp;
         else
            this.data[4+(i++>>1)] |= (byte)(tmp<<4);
         if ((length-(i<<2))<=0) return;
      }
   }
   
   /**
    * Compares only content bytes under the mask, so differing flags or header bytes do not matter.
    * Raw arrays of different size never match.
    */
   public boolean isMatching(JTAGRegister value,JTAGRegister mask)
   {
      byte[] val = value.getRawData();
      byte[] msk = mask.getRawData();
      if ((val.length!=data.length)||(msk.length!=data.length)) return false;
      for (int i=4;i<data.length;i++)
      {
         if ((val[i]&msk[i])!=(data[i]&msk[i])) return false;
      }
      return true;
   }
   
   @Override
   public String toString()
   {
      // Prints content bytes highest first as two hex digits each, including any unused top bits
      // of the last byte.
      String str = "";
      for (int c=4;c<4+(length+7)/8;c++)
      {
         str = String.format("%02X", (data[c]&0xFF)) + str;
      }
      return "0x"+str;
   }
   
   /**
    * Lists every byte of the raw array, header included, each lowest bit first and followed by a
    * space; a byte 0x01 prints 10000000.
    */
   public String printBits()
   {
      String str = "";
      int temp=0;
      for (int c=0;c<data.length*8;c++)
      {
         if ((c&7)==0)
            temp =0xFF & data[c>>3];
         if ((temp&1)==1)
            str += "1";
         else 
            str += "0";
         temp >>=1;
         if ((c&7)==7) str += " ";
      }
      return str+"b";
   }
   
   public byte[] getContentRaw()
   {
      // Copies only the content bytes, without the header.
      byte[] re = new byte[(length+7)/8];
      System.arraycopy(this.data,4,re,0,re.length);
      return re;
   }
   
   /**
    * Reads four content bytes from offset as a little-endian integer; an offset leaving fewer than
    * four bytes returns 0, so with length 32 only offset 0 is read.
    */
   public int getInt(int offset)
   {
      if (offset>((length+7)/8)-4)
         return 0;
      return (data[4+offset]&0xFF)|((data[5+offset]&0xFF)<<8)|((data[6+offset]&0xFF)<<16)|((data[7+offset]&0xFF)<<24);
   }

}
