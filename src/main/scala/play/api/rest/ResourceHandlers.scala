/*
 * Adapts resource handlers for paths nested one to five resources deep to the generic
 * ResourceHandler contract. Each trait N asks subclasses for plain multi-argument process methods,
 * which take resources outermost first, and wires each one into the matching handle member.
 * Collection actions (list, post) receive the N-1 enclosing resources. Item actions (get, put,
 * patch, delete, head, options) also receive the Nth. The wiring applies the reverse extension
 * from ReversibleFunctions to each eta-expanded process method.
 */
package play.api.rest

import play.api.mvc.Handler
import ReversibleFunctions._

/**
 * Single level: the parent's second type argument is the bare Handler, so list and post take no
 * enclosing resource and are called directly.
 */
trait ResourceHandler1[A]
  extends ResourceHandler[A, Handler] {

  protected def processList(): Handler
  /**
   * Because the override is a def, processList runs again on every access to handleList.
   */
  override def handleList = processList()

  protected def processPost(): Handler
  override def handlePost = processPost()

  protected def processGet(res1: Res[A]): Handler
  /**
   * processGet _ eta-expands the method into a Res[A] => Handler, which reverse then adapts. Every
   * item action below follows the same pattern.
   */
  override def handleGet = (processGet _).reverse

  protected def processPut(res1: Res[A]): Handler
  override def handlePut = (processPut _).reverse

  protected def processPatch(res1: Res[A]): Handler
  override def handlePatch = (processPatch _).reverse

  protected def processDelete(res1: Res[A]): Handler
  override def handleDelete = (processDelete _).reverse

  protected def processHead(res1: Res[A]): Handler
  override def handleHead = (processHead _).reverse

  protected def processOptions(res1: Res[A]): Handler
  override def handleOptions = (processOptions _).reverse

}

/**
 * Two levels: B is the item resource and A the resource enclosing it, hence the parent's second
 * type argument Res[A] => Handler.
 */
trait ResourceHandler2[A,B]
  extends ResourceHandler[B, Res[A] => Handler] {

  protected def processList(res1: Res[A]): Handler
  /**
   * processList takes only the enclosing Res[A], so collection actions are reached once that
   * parent resource is given.
   */
  override def handleList = (processList _).reverse

  protected def processPost(res1: Res[A]): Handler
  override def handlePost = (processPost _).reverse

  /**
   * Item actions take both resources: res1 is the enclosing Res[A] and res2 the Res[B] item
   * itself.
   */
  protected def processGet(res1: Res[A], res2: Res[B]): Handler
  override def handleGet = (processGet _).reverse

  protected def processPut(res1: Res[A], res2: Res[B]): Handler
  override def handlePut = (processPut _).reverse

  protected def processPatch(res1: Res[A], res2: Res[B]): Handler
  override def handlePatch = (processPatch _).reverse

  protected def processDelete(res1: Res[A], res2: Res[B]): Handler
  override def handleDelete = (processDelete _).reverse

  protected def processHead(res1: Res[A], res2: Res[B]): Handler
  override def handleHead = (processHead _).reverse

  protected def processOptions(res1: Res[A], res2: Res[B]): Handler
  override def handleOptions = (processOptions _).reverse

}

/**
 * The parent's type argument lists the enclosing resources last-first, Res[B] before Res[A]. The
 * process methods take them as (Res[A], Res[B]), and reverse bridges the two orders.
 */
trait ResourceHandler3[A,B,C]
  extends ResourceHandler[C, Res[B] => Res[A] => Handler] {

  protected def processList(res1: Res[A], res2: Res[B]): Handler
  override def handleList = (processList _).reverse

  protected def processPost(res1: Res[A], res2: Res[B]): Handler
  override def handlePost = (processPost _).reverse

  protected def processGet(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handleGet = (processGet _).reverse

  protected def processPut(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handlePut = (processPut _).reverse

  protected def processPatch(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handlePatch = (processPatch _).reverse

  protected def processDelete(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handleDelete = (processDelete _).reverse

  protected def processHead(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handleHead = (processHead _).reverse

  protected def processOptions(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handleOptions = (processOptions _).reverse

}

/**
 * Four levels, with D nested in C, in B, in A. Here list takes (Res[A], Res[B], Res[C]), while the
 * parent's type argument is Res[C] => Res[B] => Res[A] => Handler.
 */
trait ResourceHandler4[A,B,C,D]
  extends ResourceHandler[D, Res[C] => Res[B] => Res[A] => Handler] {

  protected def processList(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handleList = (processList _).reverse

  protected def processPost(res1: Res[A], res2: Res[B], res3: Res[C]): Handler
  override def handlePost = (processPost _).reverse

  protected def processGet(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handleGet = (processGet _).reverse

  protected def processPut(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handlePut = (processPut _).reverse

  protected def processPatch(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handlePatch = (processPatch _).reverse

  protected def processDelete(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handleDelete = (processDelete _).reverse

  protected def processHead(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handleHead = (processHead _).reverse

  protected def processOptions(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handleOptions = (processOptions _).reverse

}

/**
 * Five levels, the deepest defined here. Each level adds one Res parameter to every process
 * method.
 */
trait ResourceHandler5[A,B,C,D,E]
  extends ResourceHandler[E, Res[D] => Res[C] => Res[B] => Res[A] => Handler] {

  protected def processList(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handleList = (processList _).reverse

  protected def processPost(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler
  override def handlePost = (processPost _).reverse

  protected def processGet(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler
  override def handleGet = (processGet _).reverse

  protected def processPut(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler
  override def handlePut = (processPut _).reverse

  protected def processPatch(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler
  override def handlePatch = (processPatch _).reverse

  protected def processDelete(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler
  override def handleDelete = (processDelete _).reverse

  protected def processHead(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler
  override def handleHead = (processHead _).reverse

  protected def processOptions(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler
  /**
   * As in every trait here, options is an item action, so it takes all five resources, with res5
   * being the Res[E] item.
   */
  override def handleOptions = (processOptions _).reverse

}
