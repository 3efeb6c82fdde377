/*
 * Collects public static tables of encoder, decoder and opcode classes and three int tables,
 * together with static numeric helpers. Most helpers forward to java.lang.Math. None of the
 * helpers reads the tables: tableValue reads TimeScales, and isSpecialMode checks against Rect2.
 * The class holds no other state, and every member is static, so callers use it without an
 * instance.
 */
package app.util;

import elements.AddressBase;
import elements.BufferBase;
import elements.CommandBase;
import elements.ConnectionBase;
import elements.DeviceBase;
import elements.EncodingBase;
import elements.ErrorCodeBase;
import elements.EventBase;
import elements.FilterBase;
import elements.FrameBase;
import app.decoders.GraphBase;
import elements.GroupBase;
import elements.HandlerBase;
import elements.HeaderBase;
import elements.ImageBase;
import app.decoders.IndexBase;
import elements.JobBase;
import elements.JsonBase;
import elements.KeyBase;
import elements.KindBase;
import elements.LabelBase;
import elements.LayoutBase;
import elements.MediaBase;
import elements.MessageBase;
import app.decoders.NodeBase;
import elements.NotifyBase;
import elements.OptionBase;
import elements.OutputBase;
import elements.PacketBase;
import elements.ParamBase;
import elements.QueueBase;
import app.decoders.ResultBase;
import app.decoders.TableBase;
import elements.UnitBase;
import elements.ValueBase;
import elements.WriterBase;
import elements.YieldBase;
import elements.ZoneBase;

import app.encoders.ArrayEncoder;
import app.encoders.BooleanEncoder;
import app.encoders.CharEncoder;
import app.encoders.DateEncoder;
import app.encoders.EnumEncoder;
import app.encoders.FloatEncoder;
import app.encoders.GroupEncoder;
import app.encoders.HeaderEncoder;
import app.encoders.IntEncoder;
import app.encoders.JsonEncoder;
import app.encoders.KeyEncoder;
import app.encoders.ListEncoder;
import app.encoders.MapEncoder;
import app.encoders.NumberEncoder;
import app.encoders.ObjectEncoder;
import app.encoders.PairEncoder;
import app.encoders.QueueEncoder;
import app.encoders.RangeEncoder;
import app.encoders.StreamEncoder;
import app.encoders.TimeEncoder;
import app.encoders.UnitEncoder;
import app.encoders.ValueEncoder;
import app.encoders.WordEncoder;
import app.encoders.XmlEncoder;

import app.opcodes.AddOpcode;
import app.opcodes.AndOpcode;
import app.opcodes.AssignOpcode;
import app.opcodes.BindOpcode;
import app.opcodes.BranchOpcode;
import app.opcodes.BreakOpcode;
import app.opcodes.CallOpcode;
import app.opcodes.DivideOpcode;
import app.opcodes.DuplicateOpcode;
import app.opcodes.EqualOpcode;
import app.opcodes.ExchangeOpcode;
import app.opcodes.ExecuteOpcode;
import app.opcodes.ExitOpcode;
import app.opcodes.FetchOpcode;
import app.opcodes.GetOpcode;
import app.opcodes.GotoOpcode;
import app.opcodes.GreaterOpcode;
import app.opcodes.HaltOpcode;
import app.opcodes.HashOpcode;
import app.opcodes.HoldOpcode;
import app.opcodes.IfOpcode;
import app.opcodes.IncrementOpcode;
import app.opcodes.InvokeOpcode;
import app.opcodes.JoinOpcode;
import app.opcodes.JumpOpcode;
import app.opcodes.JunctionOpcode;
import app.opcodes.KeepOpcode;
import app.opcodes.KeyOpcode;
import app.opcodes.KillOpcode;
import app.opcodes.LessOpcode;
import app.opcodes.LoadOpcode;
import app.opcodes.ModuloOpcode;
import app.opcodes.MoveOpcode;
import app.opcodes.MultiplyOpcode;
import app.opcodes.NegateOpcode;
import app.opcodes.NotOpcode;
import app.opcodes.OpenOpcode;
import app.opcodes.OrOpcode;
import app.opcodes.PopOpcode;
import app.opcodes.PushOpcode;
import app.opcodes.QueryOpcode;
import app.opcodes.ReturnOpcode;
import app.opcodes.StoreOpcode;
import app.opcodes.SubtractOpcode;
import app.opcodes.TestOpcode;
import app.opcodes.ThrowOpcode;
import app.opcodes.UnwindOpcode;
import app.opcodes.ValueOpcode;
import app.opcodes.VerifyOpcode;
import app.opcodes.WaitOpcode;
import app.opcodes.WriteOpcode;
import app.opcodes.XorOpcode;
import app.opcodes.YankOpcode;
import app.opcodes.YieldOpcode;
import app.opcodes.ZapOpcode;
import app.opcodes.ZeroOpcode;

import app.chart.Rect2;
import app.chart.TimeScales;

public abstract class MathUtil
{
  /**
   * Twenty-four encoder classes from app.encoders. Each class's position follows the written
   * order, which is not alphabetical, so inserting or reordering entries shifts the index of every
   * later one.
   */
  public static final Class[]   encoderTypes   =   { 
    ArrayEncoder.class,      StreamEncoder.class,      DateEncoder.class,     GroupEncoder.class,
    HeaderEncoder.class,     BooleanEncoder.class,     FloatEncoder.class,    EnumEncoder.class,
    JsonEncoder.class,       PairEncoder.class,        ObjectEncoder.class,   KeyEncoder.class,
    IntEncoder.class,        UnitEncoder.class,        RangeEncoder.class,    NumberEncoder.class,
    ListEncoder.class,       MapEncoder.class,         QueueEncoder.class,    ValueEncoder.class,
    CharEncoder.class,       XmlEncoder.class,         TimeEncoder.class,     WordEncoder.class   
  };
  
  /**
   * Thirty-eight decoder base classes drawn from both the elements and app.decoders packages; as
   * above, positions follow the written order.
   */
  public static final Class[]   decoderTypes   =   { 
    BufferBase.class,      NotifyBase.class,      ErrorCodeBase.class,     OutputBase.class,
    TableBase.class,     ValueBase.class,      CommandBase.class,     JsonBase.class,
    YieldBase.class,     ZoneBase.class,      LayoutBase.class,     QueueBase.class,
    KeyBase.class,     NodeBase.class,      ImageBase.class,     LabelBase.class,
    MediaBase.class,     ResultBase.class,      FrameBase.class,     KindBase.class,
    HeaderBase.class,    GraphBase.class,      DeviceBase.class,     FilterBase.class,
    ConnectionBase.class,  EventBase.class,      ParamBase.class,     OptionBase.class,
    IndexBase.class,     PacketBase.class,      GroupBase.class,     MessageBase.class,
    AddressBase.class,  EncodingBase.class,      WriterBase.class,     JobBase.class,
    HandlerBase.class,   UnitBase.class   
  };
  
  /**
   * Thirty-eight entries, each between 0 and 3, the same length as decoderTypes. The spacing
   * groups them in eights for reading only.
   */
  public static final int[]  operandCounts = {
    0,0,0,0,0,0,0,0,	2,2,1,1,3,3,1,1,	2,2,2,3,2,2,2,2,	1,2,3,3,1,1,3,3,
    2,2,2,2,2,     1
  };
  
  /**
   * Fifty-six entries with values from 1 to 3, as many as opcodeTypes has classes.
   */
  public static final int[]  operandKinds = {
    2,2,2,2,2,2,2,1,	3,1,1,1,1,1,1,1,	1,2,2,1,1,1,1,1,	1,1,1,1,1,1,1,2,
    2,1,1,1,1,1,1,2,	1,1,1,1,1,1,1,1,	1,1,1,1,1,1,1,1
  };
  
  /**
   * Also fifty-six entries, with values from 0 to 7.
   */
  public static final int[]  operandFlags = {
    0,0,0,0,0,0,0,0,    0,3,0,0,2,3,2,4,    4,3,3,7,7,3,4,7,    7,4,4,1,1,1,4,3,
    7,1,4,1,1,1,0,4,    2,5,4,3,3,7,4,5,    5,5,5,5,1,6,1,1
  };
  
  /**
   * Fifty-six opcode classes, listed in a fixed order that is not alphabetical.
   */
  public static final Class[]   opcodeTypes   =   { 
    YieldOpcode.class,    JumpOpcode.class,        AddOpcode.class,       IncrementOpcode.class,
    TestOpcode.class,     DivideOpcode.class,      PushOpcode.class,      GotoOpcode.class,
    ReturnOpcode.class,   BranchOpcode.class,      InvokeOpcode.class,    KeepOpcode.class,
    KillOpcode.class,     DuplicateOpcode.class,   YankOpcode.class,      CallOpcode.class,
    IfOpcode.class,       KeyOpcode.class,         MoveOpcode.class,      NegateOpcode.class,
    AndOpcode.class,      LoadOpcode.class,        ThrowOpcode.class,     ZeroOpcode.class,
    EqualOpcode.class,    OrOpcode.class,          ZapOpcode.class,       NotOpcode.class,
    ExitOpcode.class,     FetchOpcode.class,       PopOpcode.class,       StoreOpcode.class,
    JoinOpcode.class,     MultiplyOpcode.class,    VerifyOpcode.class,    JunctionOpcode.class,
    HaltOpcode.class,     QueryOpcode.class,       OpenOpcode.class,      UnwindOpcode.class,
    HashOpcode.class,     LessOpcode.class,        WaitOpcode.class,      BindOpcode.class,
    GreaterOpcode.class,  ValueOpcode.class,       WriteOpcode.class,     ModuloOpcode.class,
    AssignOpcode.class,   XorOpcode.class,         ExchangeOpcode.class,  ExecuteOpcode.class,
    SubtractOpcode.class, BreakOpcode.class,       HoldOpcode.class,      GetOpcode.class
  };
      
  public static double exp(double x)
  {
    // Returns e raised to the power x through Math.exp.
    return Math.exp(x);
  }
  
  public static double tableValue(int i)
  {
    // The element passes through an int cast before it widens to double, so the result is always a
    // whole number within int range. An index outside MILLIS_PER_UNIT throws
    // ArrayIndexOutOfBoundsException.
    return (int)TimeScales.MILLIS_PER_UNIT[i];
  }
  
  public static boolean isSpecialMode(Rect2 pr)
  {
    // Compares references, so a distinct Rect2 that merely equals EMPTY still returns false.
    return pr == Rect2.EMPTY;
  }
  
  public static double ln(double x)
  {
    // Natural logarithm: zero gives negative infinity and negative input gives NaN.
    return Math.log(x);
  }
  
  public static double logBase(double b, double x)
  {
    // Computes ln b divided by ln x, which is the logarithm of b in base x, so logBase(8, 2) gives
    // 3. When x is 1 the divisor is 0, giving infinity or NaN.
    return Math.log(b)/Math.log(x);
  }

  public static double pow(double b, double x)
  {
    // Raises b to the power x.
    return Math.pow(b, x);
  }

  // Rounds half up.
  public static int round(double x)
  {
    // Adding 0.5 and then flooring sends halves toward positive infinity, so 2.5 gives 3 and -2.5
    // gives -2. The int cast caps results outside int range and turns NaN into 0.
    return (int)Math.floor(x + 0.5);
  }
  
}
