/*
 * Empty marker type through which BaseReading holds a DefaultSampler.
 */
package talnolix;

interface Sampler
{
}
