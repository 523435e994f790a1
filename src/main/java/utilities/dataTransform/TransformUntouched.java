package utilities.dataTransform;

import annotations.interfaces.ValueTransform;

/**
 * The transformation left the value untouched.
 */
public class TransformUntouched implements ValueTransform{

    @Override
    public double doTransform(double val) {
      // Returns val unchanged, including NaN and infinities.
      return val;
    }
    
}
