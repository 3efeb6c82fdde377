/*
 * Immutable value pairing a clock with a map of values. It rejects null for either one at
 * construction. Equality compares both parts through the base class getters, so any
 * SchedulerConfigBase with equal parts is equal to this one.
 */
package scheduling;

import time.Clock;
import java.util.Map;

final class SchedulerConfig extends SchedulerConfigBase
{
  private final Clock clock;
  private final Map values;

  SchedulerConfig(Clock clock, Map values)
  {
    if (clock == null)
    {
      throw new NullPointerException("Null clock");
    }
    this.clock = clock;
    if (values == null)
    {
      throw new NullPointerException("Null values");
    }
    this.values = values;
  }

  @Override
  Clock getClock()
  {
    return clock;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    // Matching on the base type, not this class, lets other SchedulerConfigBase implementations
    // compare equal when their clock and values match.
    if (o instanceof SchedulerConfigBase)
    {
      SchedulerConfigBase that = (SchedulerConfigBase) o;
      return (this.clock.equals(that.getClock()))
          && (this.values.equals(that.getValues()));
    }
    return false;
  }

  @Override
  Map getValues()
  {
    return values;
  }

  @Override
  public int hashCode()
  {
    // Computes ((1*1000003) ^ clock.hashCode()) * 1000003 ^ values.hashCode(), letting int
    // overflow wrap; it uses the same two fields as equals.
    int h = 1;
    h *= 1000003;
    h ^= clock.hashCode();
    h *= 1000003;
    h ^= values.hashCode();
    return h;
  }

  @Override
  public String toString()
  {
    return "SchedulerConfig{"
        + "clock=" + clock + ", "
        + "values=" + values
        + "}";
  }

}
