/*
 * Runs on a timer to clear the cached points of each data set of one heat map generator, so each
 * set's next getMapPoints call runs mapPointQuery again.
 */
package com.elnovio.heatmap;

import gw.api.heatmap.HeatMapDataSet;
import gw.api.heatmap.HeatMapGeneratorBase;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class HeatMapTimerTask extends TimerTask {

   /**
    * Weak, so a pending task doesn't keep the generator alive; if it is collected, run does
    * nothing.
    */
   WeakReference<HeatMapGeneratorBase> heatMapGeneratorRef;

   public HeatMapTimerTask(HeatMapGeneratorBase heatMapGenerator) {
      heatMapGeneratorRef = new WeakReference<HeatMapGeneratorBase>(heatMapGenerator);
   }

   @Override
   public void run() {
      HeatMapGeneratorBase heatMapGenerator = heatMapGeneratorRef.get();

      if (heatMapGenerator != null) {
         for (HeatMapDataSet dataSet : heatMapGenerator.getDataSets()) {
            dataSet.clearMapPoints();
         }
      }
   }
}
