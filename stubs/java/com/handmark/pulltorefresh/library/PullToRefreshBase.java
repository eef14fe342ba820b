/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): no served version has
 * the calls that this app makes. Written from its callers: a vertical layout with a header
 * label, the refreshable list and a footer label. Pulling down while the list is at its top, or
 * up while it is at its bottom, shows the pull label, then the release label past a threshold;
 * releasing there sets the refreshing state and calls the listener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener2 {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	private static final int NINGUNO = 0, DESDE_ARRIBA = 1, DESDE_ABAJO = 2;

	private final T mRefreshableView;
	private final TextView mHeader, mFooter;
	private final int mUmbral, mTouchSlop;
	private String mPullTopLabel = "Tira para recargar...", mReleaseTopLabel = "Suelta para recargar...";
	private String mPullFooterLabel = "Tira para obtener más...", mReleaseFooterLabel = "Suelta para obtener más...";
	private OnRefreshListener2 mListener;
	private boolean mRefreshing, mDisableScrollingWhileRefreshing;
	private int mTirando = NINGUNO;
	private float mInicioY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = crearEtiqueta(context);
		mFooter = crearEtiqueta(context);
		mRefreshableView = createRefreshableView(context, attrs);
		// The list is built with the element's attributes, but the id stays on this view
		mRefreshableView.setId(View.NO_ID);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mUmbral = (int) (60 * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static TextView crearEtiqueta(Context context) {
		TextView etiqueta = new TextView(context);
		etiqueta.setGravity(android.view.Gravity.CENTER);
		etiqueta.setPadding(0, 10, 0, 10);
		etiqueta.setVisibility(GONE);
		return etiqueta;
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2 listener) {
		mListener = listener;
	}

	public void setPullTopLabel(String label) {
		mPullTopLabel = label;
	}

	public void setReleaseTopLabel(String label) {
		mReleaseTopLabel = label;
	}

	public void setPullFooterLabel(String label) {
		mPullFooterLabel = label;
	}

	public void setReleaseFooterLabel(String label) {
		mReleaseFooterLabel = label;
	}

	public void setDisableScrollingWhileRefreshing(boolean disable) {
		mDisableScrollingWhileRefreshing = disable;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Shows the refreshing state without calling the listener. */
	public void setRefreshing(boolean doScroll) {
		mRefreshing = true;
		mostrar(mHeader, "Cargando...");
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		ocultarEtiquetas();
	}

	private void ocultarEtiquetas() {
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	private static void mostrar(TextView etiqueta, String texto) {
		etiqueta.setText(texto);
		etiqueta.setVisibility(VISIBLE);
	}

	private boolean isFirstItemVisible() {
		Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty())
			return true;
		View primero = mRefreshableView.getChildAt(0);
		return mRefreshableView.getFirstVisiblePosition() == 0 && primero != null
				&& primero.getTop() >= mRefreshableView.getPaddingTop();
	}

	public boolean isLastItemVisible() {
		Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty())
			return true;
		int ultimo = adapter.getCount() - 1;
		View vista = mRefreshableView.getChildAt(ultimo - mRefreshableView.getFirstVisiblePosition());
		return mRefreshableView.getLastVisiblePosition() >= ultimo && vista != null
				&& vista.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
	}

	/** Follows a gesture; true while it is a pull. */
	private boolean procesar(MotionEvent ev) {
		float dy = ev.getY() - mInicioY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInicioY = ev.getY();
			mTirando = NINGUNO;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTirando == NINGUNO && dy > mTouchSlop && isFirstItemVisible())
				mTirando = DESDE_ARRIBA;
			else if (mTirando == NINGUNO && dy < -mTouchSlop && isLastItemVisible())
				mTirando = DESDE_ABAJO;
			if (mTirando == DESDE_ARRIBA)
				mostrar(mHeader, dy > mUmbral ? mReleaseTopLabel : mPullTopLabel);
			else if (mTirando == DESDE_ABAJO)
				mostrar(mFooter, -dy > mUmbral ? mReleaseFooterLabel : mPullFooterLabel);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int tirando = mTirando;
			mTirando = NINGUNO;
			if (tirando == NINGUNO)
				break;
			if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(dy) > mUmbral) {
				mRefreshing = true;
				mostrar(tirando == DESDE_ARRIBA ? mHeader : mFooter, "Cargando...");
				if (mListener != null) {
					if (tirando == DESDE_ARRIBA)
						mListener.onPullDownToRefresh();
					else
						mListener.onPullUpToRefresh();
				}
			} else if (!mRefreshing)
				ocultarEtiquetas();
			return true;
		}
		return mTirando != NINGUNO;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing && mDisableScrollingWhileRefreshing)
			return true;
		return procesar(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!(mRefreshing && mDisableScrollingWhileRefreshing))
			procesar(ev);
		return true;
	}
}
