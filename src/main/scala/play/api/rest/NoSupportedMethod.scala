/*
 * Default implementations that reject every operation of a ResourceN by returning
 * errors.methodNotSupported, using the errors, Context and result types that the self-type
 * provides. A resource mixes in the matching NoSupportedMethodN and defines only the operations it
 * serves. Under Scala linearization, definitions in the class body take precedence over these
 * trait overrides, so each operation left out answers with the method-not-supported error.
 * Parameters follow one pattern across all five arities: vK is the identifier value at depth K,
 * and dK is the body value of the innermost type.
 */
package play.api.rest

trait NoSupportedMethod1[A] { this: Resource1[A] =>
  /**
   * list takes no identifier, since a first-level collection has no enclosing item.
   */
  override protected def list()(implicit context: Context): CollectionOrError =
    errors.methodNotSupported
  override protected def get(v1: A)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def delete(v1: A)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  /**
   * post receives only the body d1 and no v1, unlike put and patch.
   */
  override protected def post(d1: A)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  /**
   * put and patch take both the existing item's v1 and the body d1, both typed A.
   */
  override protected def put(v1: A, d1: A)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def patch(v1: A, d1: A)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
}

trait NoSupportedMethod2[A, B] { this: Resource2[A, B] =>
  /**
   * At depth two, list is scoped by the parent value v1, and every other operation also carries v1
   * ahead of its own arguments.
   */
  override protected def list(v1: A)(implicit context: Context): CollectionOrError =
    errors.methodNotSupported
  override protected def get(v1: A, v2: B)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def delete(v1: A, v2: B)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  /**
   * post here takes the parent v1 plus the body d2, with no v2.
   */
  override protected def post(v1: A, d2: B)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def put(v1: A, v2: B, d2: B)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def patch(v1: A, v2: B, d2: B)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
}

trait NoSupportedMethod3[A, B, C] { this: Resource3[A, B, C] =>
  override protected def list(v1: A, v2: B)(implicit context: Context): CollectionOrError =
    errors.methodNotSupported
  override protected def get(v1: A, v2: B, v3: C)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def delete(v1: A, v2: B, v3: C)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def post(v1: A, v2: B, d3: C)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def put(v1: A, v2: B, v3: C, d3: C)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def patch(v1: A, v2: B, v3: C, d3: C)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
}

trait NoSupportedMethod4[A, B, C, D] { this: Resource4[A, B, C, D] =>
  override protected def list(v1: A, v2: B, v3: C)(implicit context: Context): CollectionOrError =
    errors.methodNotSupported
  override protected def get(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def delete(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def post(v1: A, v2: B, v3: C, d4: D)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def put(v1: A, v2: B, v3: C, v4: D, d4: D)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def patch(v1: A, v2: B, v3: C, v4: D, d4: D)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
}

/**
 * The five-level variant has the same shape: four enclosing values, then v5, the body d5, or both.
 */
trait NoSupportedMethod5[A, B, C, D, E] { this: Resource5[A, B, C, D, E] =>
  override protected def list(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): CollectionOrError =
    errors.methodNotSupported
  override protected def get(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def delete(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def post(v1: A, v2: B, v3: C, v4: D, d5: E)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def put(v1: A, v2: B, v3: C, v4: D, v5: E, d5: E)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
  override protected def patch(v1: A, v2: B, v3: C, v4: D, v5: E, d5: E)(implicit context: Context): ItemOrError =
    errors.methodNotSupported
}
