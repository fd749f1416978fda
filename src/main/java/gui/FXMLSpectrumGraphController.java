/*
 * Builds a histogram, per graph source, of the largest value in each incoming sample array and
 * draws it as a bar chart that can be zoomed. Each addToSeries call adds one to a count in that
 * source's spectrum map, then processGraph rebuilds every series from the maps and thins each
 * window of binWidth entries down to its lowest and highest bar. Mouse press and release on the
 * chart set the visible value window held in dragStart and dragEnd, and a right click resets it;
 * both trigger the same rebuild. initialize must run before setGraphSourceImpl, because it creates
 * the lists that setGraphSourceImpl fills.
 */
package gui;

import communication.DeviceModule;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class FXMLSpectrumGraphController extends AFXMLGraphController<String, Integer> implements Initializable {

    @FXML
    public CategoryAxis xAxis;
    @FXML
    public NumberAxis yAxis;
    @FXML
    public BarChart<String, Integer> graph;

    /**
     * Category list bound to the x axis in initialize; processGraph adds each key as a string,
     * skipping duplicates, then sorts it numerically, and removeSeries empties it.
     */
    public ObservableList<String> categories = FXCollections.observableArrayList();

    private final XValuesComparator comparator = new XValuesComparator();

    /**
     * One count map per graph source, indexed like listSeries; keys are sample values 0 to
     * samplesRange - 1 and values are how many arrays had that value as their maximum.
     */
    private ArrayList<HashMap<Integer, Integer>> spectrums;
    private final int NUM_OF_BINS_DEFAULT = 256;
    /**
     * Target number of bins across the visible window, set in setGraphSourceImpl by halving the
     * default for each extra source: one source gives 256, two give 128, three give 64.
     */
    private int NUM_OF_BINS;
    /**
     * Smallest drag width, in sample values, that counts as a zoom; shorter drags, plain clicks
     * and right-to-left drags leave the window unchanged.
     */
    private final int MINIMAL_DRAG = 10;

    /**
     * Press and release positions converted to offsets within the visible window, not to absolute
     * values; only their difference is used, as the new window width.
     */
    private double startXCoordinate = 0;
    private double endXCoordinate;

    /**
     * Visible window bounds in sample values; the Tmp pair holds the window proposed by the
     * current drag until the release handler accepts it.
     */
    private double dragStart;
    private double dragStartTmp;
    private double dragEnd;
    private double dragEndTmp;

    public FXMLSpectrumGraphController() {
        // samplesRange comes from the base class, so the first window covers values 0 to
        // samplesRange - 1.
        endXCoordinate = samplesRange - 1;
        dragStart = 0;
        dragStartTmp = 0;
        dragEnd = samplesRange - 1;
        dragEndTmp = samplesRange - 1;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        listSeries = new ArrayList<>();
        xAxis.setCategories(categories);
        spectrums = new ArrayList<>();

        // Maps the press pixel to a value: the distance past the axis start, as a fraction of the
        // axis width, times the visible span. With a 500 pixel axis, a press 250 pixels in and a
        // span of 65535, the offset is about 32767, so dragStartTmp becomes dragStart + 32767.
        graph.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                int corr = 0; // correction - variable for not perfect background

                startXCoordinate = (event.getX() - xAxis.getLayoutX() - corr) / xAxis.getWidth()
                        * (dragEnd - dragStart);
                // A press left of the axis gives a negative offset, which is clamped to the window
                // start.
                if (startXCoordinate < 0) {
                    startXCoordinate = 0;
                }
                dragStartTmp = dragStart + ((event.getX() - xAxis.getLayoutX() - corr) / xAxis.getWidth()
                        * (dragEnd - dragStart));
                if (dragStartTmp < 0) {
                    dragStartTmp = 0;
                }
            }
        });

        graph.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                int corr = 0; // correction - variable for not perfect background

                // Uses the same pixel-to-value mapping as the press handler, so end minus start is
                // the dragged width in values.
                endXCoordinate = (event.getX() - xAxis.getLayoutX() - corr) / xAxis.getWidth()
                        * (dragEnd - dragStart);
                if (endXCoordinate > 65535) {
                    endXCoordinate = 65535;
                }
                // The new end is the new start plus the dragged width; dragging right to left
                // makes it smaller than dragStartTmp, so the check below fails.
                dragEndTmp = dragStartTmp + (endXCoordinate - startXCoordinate);

                if ((dragEndTmp - dragStartTmp) > MINIMAL_DRAG) {
                    dragStart = dragStartTmp;
                    // Clamps the window end to 65535, the same upper bound the right-click reset
                    // uses.
                    if (dragEndTmp > 65535) {
                        dragEnd = 65535;
                    } else {
                        dragEnd = dragEndTmp;
                    }
                    processGraph();
                }
            }
        });

        graph.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // A right click zooms back out to the full range 0 to 65535.
                if (event.getButton() == MouseButton.SECONDARY) {
                    dragStart = 0;
                    dragEnd = 65535;
                    processGraph();
                }
            }
        });
    }

    @Override
    protected void setGraphSourceImpl() {
        // Creates one zero-filled map per source, so every key from 0 to samplesRange - 1 exists
        // before addToSeries increments it.
        for (int i = 0; i < graphSource.size(); i++) {
            HashMap<Integer, Integer> spectrum = new HashMap<>();
            for (int j = 0; j < samplesRange; j++) {
                spectrum.put(j, 0);
            }
            spectrums.add(spectrum);
        }

        // Adds the series objects to the chart once; later redraws only replace their data.
        graph.getData().addAll(listSeries);
        yAxis.setLabel("N");
        xAxis.setLabel("Sample's value");
        graph.setBarGap(0);
        graph.setCategoryGap(0);
        NUM_OF_BINS = (int) (NUM_OF_BINS_DEFAULT / Math.pow(2, (graphSource.size() - 1)));
        refreshRate = 2000;
        GRAPH_TYPE = GraphType.SPECTRUM;
    }

    @Override
    protected void graphInit() {
    }

    @Override
    public void updateGraph() {
    }
    /*
     This method clears whole series.
    
     WARN : it does not remove the series.
     */

    @Override
    public void removeSeries() {
        for (XYChart.Series<String, Integer> serie : listSeries) {
            serie.getData().clear();
        }
        categories.clear();
    }

    /**
     * @param data - data array which is wanted to be drawn
     * @param serie - corresponding serie
     * @param module - module, which is requesting the operation
     *
     * Counts the maximum of the array into the spectrum and redraws the chart.
     */
    @Override
    public void addToSeries(int data[], int serie, DeviceModule module) {

        // inactive module only redraws the chart
        if (!module.isActive()) {
            processGraph();
            return;
        }

        //select maximum value from the array
        int max = Integer.MIN_VALUE;
        // An empty array leaves max at Integer.MIN_VALUE.
        for (int i = 0; i < data.length; i++) {
            if (data[i] > max) {
                max = data[i];
            }
        }

        // max must be a key of the map, that is between 0 and samplesRange - 1, because the count
        // read here is unboxed and incremented; the array {3, 17, 9} adds one to the count at key
        // 17.
        int count = spectrums.get(serie).get(max);
        spectrums.get(serie).replace(max, (count + 1));

        processGraph();
    }

    private void processGraph() {
        // Every series is drawn anew from its spectrum, so earlier bars are cleared first.
        removeSeries();
        // Entries per bin, truncated: a span of 65535 with 256 bins gives 255, while a span below
        // twice NUM_OF_BINS gives 1 or 0, so every key in the window is drawn as its own bar.
        int binWidth = (int) ((dragEnd - dragStart) / NUM_OF_BINS);
        for (int i = 0; i < graphSource.size(); i++) {
            // values for maximum compression of data
            int min_x = 0;
            int min_y = Integer.MAX_VALUE;
            int max_x = 0;
            int max_y = Integer.MIN_VALUE;
            int counter = 0;
            ArrayList<XYChart.Data<String, Integer>> list = new ArrayList<>();

            // Bins are formed from consecutive entries in the map's iteration order; counter
            // tracks how many entries the current bin has taken so far.
            for (Map.Entry<Integer, Integer> entry : spectrums.get(i).entrySet()) {
                Integer key = entry.getKey();
                Integer value = entry.getValue();

                // Keys outside the visible window are skipped and do not count toward a bin.
                if (key < dragStart || key > dragEnd) {
                    continue;
                }

                if (binWidth <= 1) {
                    if (!categories.contains("" + key)) {
                        categories.add("" + key);
                    }
                    list.add(new XYChart.Data<>("" + key, value));
                } else {
                    if (counter < binWidth) {
                        // The strict comparisons keep the first key that reaches the lowest or the
                        // highest count, so in a bin whose counts are all equal, min_x equals
                        // max_x.
                        if (value < min_y) {
                            min_y = value;
                            min_x = key;
                        }
                        if (value > max_y) {
                            max_y = value;
                            max_x = key;
                        }
                        counter++;
                    }

                    // A full bin is reduced to two bars, its lowest and its highest count, so
                    // peaks and dips still show after thinning.
                    if (counter == binWidth) {
                        if (min_x != max_x) {
                            if (!categories.contains("" + min_x)) {
                                categories.add("" + min_x);
                            }
                            if (!categories.contains("" + max_x)) {
                                categories.add("" + max_x);
                            }
                            list.add(new XYChart.Data<>("" + min_x, min_y));
                            list.add(new XYChart.Data<>("" + max_x, max_y));
                        } else {
                            // When the lowest and highest counts share one key, the second bar
                            // goes at key + 1 so there are still two distinct categories; a flat
                            // bin starting at key 510 gives bars 510 and 511.
                            if (!categories.contains("" + min_x)) {
                                categories.add("" + min_x);
                            }
                            if (!categories.contains("" + (min_x + 1))) {
                                categories.add("" + (min_x + 1));
                            }
                            list.add(new XYChart.Data<>("" + min_x, min_y));
                            list.add(new XYChart.Data<>("" + (max_x + 1), max_y));
                        }
                        // reset
                        counter = 0;
                        min_x = 0;
                        min_y = Integer.MAX_VALUE;
                        max_x = 0;
                        max_y = Integer.MIN_VALUE;
                    }
                }
            }

            // dump the rest of data which is less than binWidth
            if ((counter > 0) && (min_x > 0) && (max_x > 0) && (min_y < Integer.MAX_VALUE) && (max_y > Integer.MIN_VALUE)) {
                // Reached only when the last bin was partly filled and both of its keys are above
                // 0; its two bars are added the same way as for a full bin.
                if (!categories.contains("" + min_x)) {
                    categories.add("" + min_x);
                }
                if (!categories.contains("" + max_x)) {
                    categories.add("" + max_x);
                }
                list.add(new XYChart.Data<>("" + min_x, min_y));
                list.add(new XYChart.Data<>("" + max_x, max_y));
            }

            listSeries.get(i).getData().addAll(list);
            listSeries.get(i).getChart().setVerticalGridLinesVisible(false);
        }
        // Sorting once, after all series are filled, keeps the x axis in numeric order even though
        // categories are appended bin by bin across the series.
        xAxis.getCategories().sort(comparator);
    }

    /**
     * This comparator is only alternative, because by default the Strings are
     * compared lexicographically.
     */
    public class XValuesComparator implements Comparator<String> {

        @Override
        public int compare(String first, String second) {
            // The category strings here are always integer keys, so the truncated difference keeps
            // its sign; "9" against "10" gives -1, whereas string order would put "10" first.
            double a = Double.parseDouble(first);
            double b = Double.parseDouble(second);
            return (int) (a - b);
        }
    }
}
