/*
 * Maps two data-binding layouts to their binding classes. The static table turns each layout
 * resource id into a local index of 1 or 2. getDataBinder uses that index to pick a binding class,
 * but only after checking that the root view's tag equals the tag string getLayoutId accepts for
 * the same layout. collectDependencies lists the base adapters library's mapper as a dependency.
 * Layouts outside the table give 0 from getLayoutId and null from getDataBinder.
 */
package com.pelvinia.srimadbhagavadgita;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.NewUpdateViewBinding;
import databinding.QuestionAnswerItemNewBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are layout resource ids and values are local indexes. SparseIntArray.get returns 0 for a
   * missing key, which getDataBinder reads as a layout it does not handle.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);
  
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.new_update_view, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.question_answer_item_new, 2);
  }
  
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  
  @Override
  public int getLayoutId(String tag) {
    // Tags are a layout path ending in _0. Because equals is called on the literal, an unknown tag
    // or a null tag yields 0 rather than throwing.
    if ("layout/new_update_view_0".equals(tag))
      return R.layout.new_update_view; 
    if ("layout/question_answer_item_new_0".equals(tag))
      return R.layout.question_answer_item_new; 
    return 0;
  }
  
  @Override
  public String convertBrIdToString(int localId) {
    // BR holds only _all (0): the two layouts declare no variables.
    return localId == 0 ? "_all" : null;
  }
  
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      Object tag = view.getTag();
      // A layout that is in the table but whose root view has no tag fails with an exception
      // instead of returning null.
      if (tag == null)
        throw new RuntimeException("view must have a tag"); 
      switch (localizedLayoutId) {
        case 1:
          if ("layout/new_update_view_0".equals(tag))
            return new NewUpdateViewBinding(mapper, view); 
          // A table hit whose tag names a different layout is an error, not a fallback to null.
          throw new IllegalArgumentException("The tag for new_update_view is invalid. Received: " + tag);
        case 2:
          if ("layout/question_answer_item_new_0".equals(tag))
            return new QuestionAnswerItemNewBinding(mapper, view); 
          throw new IllegalArgumentException("The tag for question_answer_item_new is invalid. Received: " + tag);
      } 
    } 
    return null;
  }
  
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
    if (views == null || views.length == 0)
      return null; 
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      Object tag = views[0].getTag();
      if (tag == null)
        throw new RuntimeException("view must have a tag"); 
    } 
    return null;
  }
}
